/*
 * Runs the phone-number step of the registration wizard. The user picks a country dial code, types
 * a number, and submits. The account name, password, app version, platform and number go as one
 * form-encoded request over a pooled connection, while a progress dialog is shown.
 * RegisterPhoneHandler reads the reply and either opens the confirmation screen or shows an error
 * dialog. An empty field skips the step through RegisterScreenWizardAccount.continueIfLoggedIn.
 * The static pendingPhone and launchMode fields are shared with other screens, so they outlive any
 * single instance.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;
import java.util.Vector;

public class RegisterScreenWizardPhone extends BaseActivity
{
	Button nextButton;
	Button submitButton;
	EditText phoneField;
	TextView hintView;
	Spinner countrySpinner;
	private static String confirmUrl = "https://www.messenger.example/api/user/0.1/index.php/confirm/generate";

	/**
	 * Request codes are drawn once per class load, so these dialog ids stay fixed for every
	 * instance of the screen.
	 */
	private final static int progressDialogId = ActivityQueue.nextRequestCode();
	private final static int errorDialogId = ActivityQueue.nextRequestCode();
	private ConnectionThread request;
	/**
	 * Starts at progressDialogId and is overwritten by the factory in showProgressDialog.
	 */
	private int dialogId = progressDialogId;
	private RegisterPhoneHandler responseHandler = new RegisterPhoneHandler();
	/**
	 * Kept in display form, with a space after the dial code, for later wizard screens to read
	 * through getPendingPhone.
	 */
	private static String pendingPhone = null;
	/**
	 * Read only in onCreate, so setLaunchMode must be called before the activity is created for it
	 * to take effect.
	 */
	private static int launchMode = 0;

	public static String getPendingPhone()
	{
		return pendingPhone;
	}

	/**
	 * A non-empty field sends the request; an empty field lets the wizard go on without a phone
	 * number.
	 */
	private void submitIfValid() {
		if ((phoneField.getText() != null) && phoneField.getText().length() > 0)
			sendRegistration();
		else
			RegisterScreenWizardAccount.continueIfLoggedIn();
	}

	private void populateCountries() {
		// The spinner's items are CountryDialCodes.CountryCode objects; sendRegistration and the
		// response handler cast getSelectedItem back to that type.
		Vector countries = CountryDialCodes.getCountries();

		ArrayAdapter<CountryDialCodes.CountryCode> dataAdapter = new ArrayAdapter<CountryDialCodes.CountryCode>(this,
			android.R.layout.simple_spinner_item, countries
		);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(dataAdapter);

		int selected = CountryDialCodes.getCountryIndex();
		// A negative index falls back to the first country, so the spinner never gets an invalid
		// position.
		if(selected <= 0)
			selected = 0;

		countrySpinner.setSelection(selected);
	}

	public static void setLaunchMode(int mode) {
		launchMode = mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds3.activity_register_phone);
		StringUtils.applyWindowDefaults(this);
		ActivityBaseStuff.setupToolbar(this);

		// Mode 1 clears the action bar's display options and title, so no up arrow is shown; any
		// other mode shows the up arrow with a transparent icon and a title.
		if (launchMode == 1) {
			getSupportActionBar()
					.setDisplayOptions(0);

			getSupportActionBar()
					.setTitle((CharSequence) null);
		} else {
			getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);

			getSupportActionBar()
					.setIcon(android.R.color.transparent);

			getSupportActionBar()
					.setTitle(ResourceIds4.destroy_account);
		}
		nextButton = findViewById(ResourceIds2.next);
		submitButton = findViewById(ResourceIds2.submit);
		phoneField = findViewById(ResourceIds2.phone);
		countrySpinner = findViewById(ResourceIds2.country_code);
		hintView = findViewById(ResourceIds2.phone_text);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitIfValid();
			}
		});

		// Relabels the one submit button as it is typed into: any text shows "submit", an empty
		// field shows "next", matching what submitIfValid will do.
		phoneField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

				try {
					if ((phoneField.getText() != null) && phoneField.getText().length() > 0) {
						submitButton.setText(ResourceIds4.submit);
					} else {
						submitButton.setText(ResourceIds4.next);
					}
				} catch (Throwable e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits; returning false lets the keyboard carry on with
				// its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					submitIfValid();

				return false;
			}
		});

		populateCountries();
		
		try {
			// For an account that is already logged in, the field is prefilled with its stored
			// number with the dial code stripped. Any failure on that chain leaves the field
			// empty.
			if (TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				phoneField.setText(CountryDialCodes.stripCountryCode(AstraAccountsStorage.getInstance()
						.findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getPhoneNumber()));
			}
		} catch (Throwable e) { }
		
		// One pooled connection is held for the life of the activity; onDestroy pauses it and
		// clears its queues.
		request = ConnectionPool.getInstance().acquire();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		request.pause();
		request.clearQueues();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	private static void showErrorMessage(int resId) {
		final String errorMessage = ThemeResources2.getInstance().getString2(resId);
		showErrorDialog(errorMessage);
	}

	/**
	 * The positive button carries on with the wizard as if the step had been skipped; the negative
	 * button only closes the dialog.
	 */
	private static void showErrorDialog(final String message) {
		// Static, so it can be called from the handler without an activity reference;
		// ActivityQueue supplies the activity when it builds the dialog.
		ActivityQueue.getInstance().requestDialog(errorDialogId, new ActivityQueue.DialogFactory() {

			@Override
			public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder listenerHolder) {
				final Resources resources = activity.getResources();
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setMessage(message).setCancelable(true)
				.setNegativeButton(resources.getText(ResourceIds4.no), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(resources.getText(ResourceIds4.next), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						RegisterScreenWizardAccount.continueIfLoggedIn();
					}
				});
				return dialogBuilder.create();
			}
		}, null);
	}

	private final void dismissDialog() {
		try {
			ActivityQueue.getInstance().removeDialog2(dialogId);
		} catch (Throwable e) { }
	}


	private final void showProgressDialog() {
		ActivityQueue.getInstance().requestDialog(progressDialogId, new ActivityQueue.DialogFactory() {

			@Override
			public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder listenerHolder) {
				// Remembers the code actually used, so dismissDialog removes this dialog. It holds
				// progressDialogId until the factory runs.
				dialogId = requestCode;
				final ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setIndeterminate(true);
				// The dialog can't be dismissed by back or outside taps; only its Cancel button,
				// which also cancels the request being sent.
				dialog.setCancelable(false);
				dialog.setMessage(getResources().getText(ResourceIds4.sending_request));
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
						getResources().getText(ResourceIds4.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
								try {
									request.cancelRequest(request.getBody());
								} catch (Throwable e) { }
							}
						});
				return dialog;
			}
		}, null);
	}

	private class RegisterPhoneHandler extends SslCertificateHandler {

		/**
		 * Counts errors over the handler's lifetime; this activity creates one handler per
		 * instance, in the field initializer.
		 */
		private int failureCount = 0;

		@Override
		public boolean onResponse(ConnectionThread theRequest, int responseCode,
				Object requestData, String responseString,
				java.util.Vector responseHeaders, java.io.InputStream responseData)
		{
			try
			{
				// The progress dialog is dismissed before any other branch, so it never stays on
				// screen behind an error dialog.
				dismissDialog();

				// this is a bad response code, force some handling for it
				if(responseCode != 200)
				{
					showErrorMessage(ResourceIds4.inability_register_phone_number);
					return true;
				}

				if(LogFile.GetInstance().IsInLoggedMode())
				{
					String requestLog = (String) requestData;

					LogFile.GetInstance().Write("RegisterScreenWizardPhone.RegisterPhoneHandler.OnResponseData "
							+ "requestSnippet = ", requestLog,
							" responseSnippet = ",
							responseString);
				}
				
				// Success is a case-insensitive match on "success" anywhere in the body.
				// Lowercasing with Locale.US keeps the match independent of the device locale.
				if ((responseString != null) && responseString.toLowerCase(Locale.US).contains("success"))
				{
					try {
						if (TrillianAPI.GetInstance().IsAstraLoggedIn())
						{
							// After a successful send, a logged-in account also gets its
							// membership country updated to the ISO code of the chosen country.
							CountryDialCodes.CountryCode item = (CountryDialCodes.CountryCode) countrySpinner.getSelectedItem();
							TrillianAPI.GetInstance().MembershipCountryUpdate(item.getIsoCode());
						}
					} catch (Throwable e) { }
					
					// Posted through ActivityQueue, so the top activity is checked when the
					// runnable runs, not when the response arrives.
					ActivityQueue.getInstance().post(new Runnable() {
						@Override
						public void run()
						{
							// If this screen is still on top it is finished before the
							// confirmation screen opens, so Back will not come back to it.
							// Otherwise the confirmation screen is shown with the flag set to
							// true.
							if(ActivityQueue.getInstance().getTopActivity() instanceof RegisterScreenWizardPhone)
							{
								ActivityQueue.getInstance().getTopActivity().finish();
								ActivityQueue.postShowActivity(RegisterScreenWizardConfirmPhone.class, false, null);
							}
							else ActivityQueue.postShowActivity(RegisterScreenWizardConfirmPhone.class, true, null);
						}
					});
				} else {
					showErrorMessage(ResourceIds4.unable_confirm_phone);
				}
			} catch (Throwable ex) {
				showErrorMessage(ResourceIds4.unable_confirm_phone);
				LogFile.GetInstance().Write("RegisterUserWizardPage.RegisterPhoneHandler.OnResponseData "
						+ "Exception: Error during processing of response. "
						+ "What(): " + ex.toString());
			}

			return true;
		}

		@Override
		public boolean onError(ConnectionThread request, Object requestBody,
				Object exception) {
			LogFile.GetInstance().Write("RegisterScreenWizardPhone.RegisterPhoneHandler.OnResponseException(): "
					+ "exception = " + exception.toString());
			// For the first four errors it returns false and leaves the progress dialog up. On the
			// fifth and every later error it dismisses the dialog and shows the failure message.
			// Example: failureCount goes 1..4 and returns false, then reaches 5 and returns true.
			++failureCount;
			if(failureCount < 5) return false;

			dismissDialog();
			showErrorMessage(ResourceIds4.inability_register_phone_number);
			return true;
		}
	}

	public void sendRegistration()
	{
		if ((phoneField.getText() != null) && phoneField.getText().length() > 0)
		{
			String au = StringUtils.urlEncode(RegisterScreenWizardAccount.getAccountName());
			String ap = StringUtils.urlEncode(RegisterScreenWizardAccount.getPassword());

			String ver = "&v=" + StringUtils.urlEncode(ThemeResources2.getInstance()
					.getAppVersion());

			String platform = "&p=" + StringUtils.urlEncode("Android");

			CountryDialCodes.CountryCode item = (CountryDialCodes.CountryCode) countrySpinner.getSelectedItem();

			// Example: dial code 1 with "(555) 123-4567" gives "+1(555) 123-4567". Removing
			// spaces, dashes and parentheses gives "+15551234567", and that string is sent as pn.
			String phoneNumber = "+" + item.dialCode + phoneField.getText().toString();
			phoneNumber = phoneNumber.replace(" ", "")
										.replace("-", "")
										.replace("(", "")
										.replace(")", "");

			pendingPhone = "+" + item.dialCode + " " + phoneField.getText().toString();
			String phoneNumberStr = "&pn=" + StringUtils.urlEncode(phoneNumber);

			// The URL is set and the connection resumed on every send, because onDestroy pauses
			// the connection and it may have been left paused.
			request.setBaseUrl(confirmUrl);
			request.resume();
			request.sendPlainRequest("au=" + au + "&ap=" + ap + ver + platform + "&c=Trillian" + phoneNumberStr,
					responseHandler);
			// The progress dialog is requested after the send is queued, and showProgressDialog
			// records the request code it is shown under so that dismissDialog can remove it.
			showProgressDialog();
		}
	}
}
