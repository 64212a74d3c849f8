/*
 * Confirms the phone number from the previous wizard step by posting the account name, password,
 * app version, platform, pending number and the code typed into the field to a verify endpoint,
 * then moves on to the account screen when the reply reports success. The Next button and the
 * keyboard Done action both call submitOrSkip, which either sends the request and shows a blocking
 * progress dialog or, with an empty field, skips ahead. The reply arrives in ConfirmPhoneHandler.
 * It clears the progress dialog through activeDialogId, the id the dialog factory stored when the
 * dialog was built. The connection is taken from the pool in onCreate and is paused with its
 * queues cleared in onDestroy.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Vector;

public class RegisterScreenWizardConfirmPhone extends BaseActivity {
	/**
	 * Receives the outcome of the verify request on the connection thread and turns it into
	 * navigation or an error dialog.
	 */
	private class ConfirmPhoneHandler extends SslCertificateHandler {
		/**
		 * Counts errors for the life of this activity instance and is never reset, so errors from
		 * earlier submits add up.
		 */
		private int failureCount = 0;
		
		@Override
		public boolean onError(ConnectionThread ct, Object userBag, Object x) {
			LogFile.GetInstance().Write("RegisterScreenWizardConfirmPhone.ConfirmPhoneHandler.OnResponseException(): exception = " + x.toString());
			
	        // Pre-increment: the first four errors return false and leave the UI alone; from the
	        // fifth on, the progress dialog is removed, the connection error is shown and true is
	        // returned.
	        if (++failureCount < 5) {
	            return false;
	        }
			
			RegisterScreenWizardConfirmPhone.this.dismissProgress();
			ActivityQueue.showDialog(ResourceIds4.connectionError);
			
			return true;
		}
		
		@Override
		public boolean onResponse(ConnectionThread ct,
		        					  int httpStatus,
		        					  Object userBag,
		        					  String responseSnippet,
		        					  Vector responseHeaders,
		        					  InputStream contentStream)
		{
			try {
				// Runs before any check, so every branch below, the catch included, leaves no
				// progress dialog on screen.
				RegisterScreenWizardConfirmPhone.this.dismissProgress();
				
				// Check the http status	
				if (httpStatus != HttpURLConnection.HTTP_OK) {
					ActivityQueue.showDialog(ResourceIds4.connectionError);
	
					return true;
				}
						
				if (LogFile.GetInstance().IsInLoggedMode()) {
					// userBag is expected to be the request String; the cast only happens when
					// logging is on.
					String request = (String) userBag;
					LogFile.GetInstance().Write("RegisterScreenWizardConfirmPhone.ConfirmPhoneHandler.OnResponseData requestSnippet = ", request, " responseSnippet = ", responseSnippet);
				}

				// Case-insensitive substring match under Locale.US, so "Success" or "RESULT:
				// SUCCESS" both continue; a null snippet counts as failure.
				if (responseSnippet != null && responseSnippet.toLowerCase(Locale.US).contains("success")) {
					RegisterScreenWizardAccount.continueIfLoggedIn();
				} else {
					// Show generic error
					ActivityQueue.showDialog(ResourceIds4.confirmPhoneFailed);
				}
			} catch (Throwable t) {
				// Any exception while handling the reply gets the same failure dialog as a
				// non-success body.
				ActivityQueue.showDialog(ResourceIds4.confirmPhoneFailed);
				
				LogFile.GetInstance().Write("RegisterUserWizardPage.RegisterPhoneHandler.OnResponseData Exception: Error during processing of response. What(): " + t.toString());
			}
			
			// Returned on every path of this method.
			return true;
		}
	}

	/**
	 * Removes the progress dialog by the id recorded in showProgressDialog; any failure, such as
	 * the dialog being gone already, is swallowed.
	 */
	private final void dismissProgress() {
		try {
			ActivityQueue.getInstance().removeDialog2(activeDialogId);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * A non-empty field sends the code for verification; an empty one skips verification and goes
	 * straight on, matching the Skip label set by the text watcher.
	 */
	private void submitOrSkip() {
		if (phoneField.getText() != null && phoneField.getText().length() > 0) {
			if (!validatePhone()) {
				return;
			}
			
			sendVerification();
		} else {
			RegisterScreenWizardAccount.continueIfLoggedIn();
		}
	}
	
	/**
	 * Asks ActivityQueue for the progress dialog; the factory runs with the id it assigns, which
	 * is kept in activeDialogId for dismissProgress.
	 */
	private final void showProgressDialog() {
		ActivityQueue.getInstance().requestDialog(progressDialogId, new ActivityQueue.DialogFactory() {
			@Override
			public Dialog createDialog(int dialogId, Activity a, ActivityQueue.DismissListenerHolder dismissListenerInterface) {
				activeDialogId = dialogId;
				
				ProgressDialog progressDialog = new ProgressDialog(a);

				progressDialog.setIndeterminate(true);
				// Not cancelable, so Back cannot dismiss it while the request runs; only the
				// Cancel button below closes it early.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getResources().getText(ResourceIds4.confirmPhoneProgressMessage));
				// Cancel closes the dialog and then tries to cancel the in-flight request
				// identified by the client's current body, ignoring errors.
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(ResourceIds4.cancelLabel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						try {
							// Cancel the request
							requestClient.cancelRequest(requestClient.getBody());
						} catch (Throwable t) {}
					}
				});

				return progressDialog;
			}
		}, null);
	}
	
	/**
	 * Shows the failure dialog and returns false when the field is empty; otherwise returns true.
	 */
	private boolean validatePhone() {
		if (phoneField.getText() != null && phoneField.getText().length() > 0) {
			return true;
		}
		
		ActivityQueue.showDialog(ResourceIds4.confirmPhoneFailed);
		
		return false;
	}
	
	/**
	 * Builds a form-encoded body, points the pooled connection at verifyUrl, queues the request
	 * with responseHandler and then shows the progress dialog; an empty field sends nothing.
	 */
	public void sendVerification() {
		if (phoneField.getText() != null && phoneField.getText().length() > 0) {
			// Submit the branded information
			String postBody = "au=" + StringUtils.urlEncode(RegisterScreenWizardAccount.getAccountName());
					postBody += "&ap=" + StringUtils.urlEncode(RegisterScreenWizardAccount.getPassword());
					postBody += "&v=" + StringUtils.urlEncode(ThemeResources2.getInstance().getAppVersion());
					postBody += "&p=" + StringUtils.urlEncode("Android");
					postBody += "&c=Trillian";
					// The pending number is stripped of spaces, dashes and parentheses before
					// encoding, e.g. "(555) 123-4567" becomes "5551234567".
					postBody += "&pn=" + StringUtils.urlEncode(RegisterScreenWizardPhone.getPendingPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
					// The field holds the code entered by the user and is sent as the cc
					// parameter.
					postBody += "&cc=" + StringUtils.urlEncode(phoneField.getText().toString());
			
			requestClient.setBaseUrl(verifyUrl);
			requestClient.resume(); // In case it is paused...
			requestClient.sendPlainRequest(postBody, responseHandler);
			
			showProgressDialog();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds3.registerConfirmPhoneLayout);
		
		StringUtils.setupActivityWindow(this);
		
		ActivityBaseStuff.setupToolbar(this);

		getSupportActionBar().setIcon(android.R.color.transparent);
		
		backButton = (Button) findViewById(ResourceIds2.regBack);
		nextButton = (Button) findViewById(ResourceIds2.regNext);
		phoneField = (EditText) findViewById(ResourceIds2.regPhoneField);
		legalText = (TextView) findViewById(ResourceIds2.accountCreationLegalText);
		
		String phoneNumber = RegisterScreenWizardPhone.getPendingPhone();
		
		try {
			// If formatting throws, the unformatted pending number from above is shown instead.
			phoneNumber = PhoneNumberUtils.formatNumber(RegisterScreenWizardPhone.getPendingPhone());
		} catch (Throwable t) {
		}
		
		// Fills the "phone" placeholder of the code-sent message with the formatted number.
		final var staticText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.confirmPhoneCodeSent, new String [] { "phone", phoneNumber });
		final var linkText = ThemeResources2.getInstance().getString2(ResourceIds4.confirmPhoneHelpLink);

		// Without a link movement method the clickable span set below would not receive taps.
		legalText.setMovementMethod(LinkMovementMethod.getInstance()); 
		legalText.setText(staticText + "  " + linkText, TextView.BufferType.SPANNABLE);
		ColorTintUtils.applyLinkTint(legalText);

		Spannable s = (Spannable) legalText.getText();
		// The span starts after the static text and the two-space separator and covers the link
		// text exactly, e.g. static length 40 and link length 12 give the range 42 to 54.
		s.setSpan(new ColorTintUtils.NoSelectionClickableSpan((Spannable) legalText.getText()) {
			@Override
			public void onClick(View widget) {
				ActivityQueue.getInstance().requestDialog(phoneHelpDialogId, new ActivityQueue.DialogFactory() {
					@Override
					public Dialog createDialog(int dialogId, Activity a, ActivityQueue.DismissListenerHolder dismissListenerInterface) {						
		                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterScreenWizardConfirmPhone.this);

		                builder.setCancelable(true);

		                builder.setTitle(ResourceIds4.confirmPhoneHelpTitle);
		                builder.setMessage(ResourceIds4.confirmPhoneHelpMessage);

		                // Continue skips verification and goes on to the account step.
		                builder.setNegativeButton(ResourceIds4.continueLabel, new DialogInterface.OnClickListener() {
		                	@Override
		                	public void onClick(DialogInterface dialog, int which) {
		                		// Continue - send them to the account page
		                		RegisterScreenWizardAccount.continueIfLoggedIn();
		                	}
		                });

		                // A null listener means Dismiss only closes the help dialog.
		                builder.setPositiveButton(ResourceIds4.dismissLabel, null);

		                return builder.create();
					}
				}, null);
			}
		}, staticText.length() + 2, staticText.length() + 2 + linkText.length(), 0);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegisterScreenWizardConfirmPhone.this.finish();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitOrSkip();
			}
		});
		
		phoneField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Label reads Next when a code is entered and Skip when the field is empty, mirroring
			// submitOrSkip.
			public void afterTextChanged(Editable s) {
				try {
					if (phoneField.getText() != null && phoneField.getText().length() > 0) {
						nextButton.setText(ResourceIds4.nextLabel);
					} else {
						nextButton.setText(ResourceIds4.skipLabel);
					}
				} catch (Throwable t) {
				}
			}
		});
		
		phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitOrSkip();
				}
				
				// Returning false lets the keyboard also run its default Done handling.
				return false;
			}
		});
		
		// Acquired last so the connection exists before any click can call sendVerification.
		requestClient = ConnectionPool.getInstance().acquire();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pausing and clearing queues drops pending work so no reply is handled after the activity
		// is gone.
		requestClient.pause();
		requestClient.clearQueues();
	}
	
	private ConnectionThread requestClient;
	/**
	 * One handler per activity instance, so its failure count is per instance.
	 */
	private ConfirmPhoneHandler responseHandler = new ConfirmPhoneHandler();
	
	Button backButton;
	Button nextButton;
	EditText phoneField;
	TextView legalText;
	
	private static final int phoneHelpDialogId = ActivityQueue.nextRequestCode();
	private static final int progressDialogId = ActivityQueue.nextRequestCode();
	/**
	 * Set by the dialog factory and read by dismissProgress; stays 0 until the progress dialog has
	 * been built.
	 */
	private int activeDialogId;
	
	private static String verifyUrl = "https://www.messenger.example/api/user/0.1/index.php/confirm/verify";
}
