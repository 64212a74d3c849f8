/*
 * Collects a username, password and email on a sign-up screen, checks them locally, and posts them
 * as a form-encoded request over a connection taken from the pool. Optional first name, last name
 * and photo from the earlier wizard screen are added to that request. Submitting runs submitForm,
 * then validateAll, then either the EULA dialog or createAccount. createAccount stores the account
 * name and password in static fields, and CreateAccountHandler reads them when the server answers.
 * On success the handler saves the account and calls continueIfLoggedIn, which either opens the
 * loading screen or closes the wizard screens, depending on the static launchHome flag.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import java.io.InputStream;
import java.util.Vector;
import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;

public class RegisterScreenWizardAccount extends BaseActivity 
{
	// data
	EditText usernameField;
	EditText passwordField;
	EditText emailField;
	TextView legalText;
	/**
	 * Base URL that createAccount gives the connection before sending the sign-up body.
	 */
	private static String signupUrl = "https://www.chatservice.example/client/signup/";
	/**
	 * Each dialog id is drawn once, when the class loads, so each dialog kind keeps one stable id
	 * across all instances of this screen.
	 */
	private static final int eulaDialogId = ActivityQueue.nextRequestCode();
	private static final int privacyDialogId = ActivityQueue.nextRequestCode();
	private static final int progressDialogId = ActivityQueue.nextRequestCode();
	/**
	 * Static so that the getters and continueIfLoggedIn can read the credentials without an
	 * instance; filled by createAccount or by the setters.
	 */
	private static String accountName = null;
	private static String password = null;
	/**
	 * Read by continueIfLoggedIn: true opens the loading screen, false only finishes the wizard
	 * screen on top.
	 */
	private static boolean launchHome = true;
	/**
	 * Set by the progress dialog factory when it builds the dialog; dismissProgress removes the
	 * dialog with this id, and it stays 0 until a progress dialog has been built.
	 */
	private int activeDialogId;
	private ConnectionThread connection;
	private final int initialValue = 0;
	/**
	 * Once the EULA is accepted, later submits from this instance skip the dialog and go straight
	 * to createAccount.
	 */
	private boolean eulaAccepted = false;

	/**
	 * One parser and one handler serve every request this activity sends, so the handler's error
	 * count carries over between requests.
	 */
	private RegisterNewUserServerResponseParser parser = new RegisterNewUserServerResponseParser();
	private CreateAccountHandler handler = new CreateAccountHandler();

	/**
	 * Scroll view whose measured height is capped at the measured height of its descendant with id
	 * footerView.
	 */
	public static class MainScrollView extends ScrollView {
		public MainScrollView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			setScrollbarFadingEnabled(false);
		}

		View footerView;

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// Looked up on the first measure pass and then cached, because the child only exists
			// once the layout has been inflated.
			if (footerView == null) footerView = findViewById(R.id.footerView);
			
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    // Example: content measures 900 px and the footer 600 px, so the view reports 600 px
		    // and scrolls the rest.
		    if (getMeasuredHeight() > footerView.getMeasuredHeight()) {
		        // cap the height at the referenced view's height
		    	setMeasuredDimension(getMeasuredWidth(), footerView.getMeasuredHeight());
		    }
		}
	}

	/**
	 * Swallows every throwable, so it can be called on every handler path even when no progress
	 * dialog was ever built.
	 */
	private final void dismissProgress() {
		try {
			ActivityQueue.getInstance().removeDialog2(activeDialogId);
		} catch (Throwable t) {}
	}
	
	/**
	 * Returns true when already logged in, after navigating, or when a login was started with the
	 * stored credentials; returns false when neither holds, so nothing happens and the caller must
	 * decide.
	 */
	public static boolean continueIfLoggedIn() {

		if ((TrillianAPI.GetInstance().IsAstraLoggedIn())) {
			
			// move on to home screen
			
			if (RegisterScreenWizardAccount.launchHome) {
				ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);
			} else {
				// Posted so that the top activity is checked when the runnable runs; only one of
				// the four wizard screens on top gets finished, and any other top activity is left
				// alone.
				ActivityQueue.getInstance().post(new Runnable() { 
					@Override
					public void run() {
						Activity a = ActivityQueue.getInstance().getTopActivity();
						if (a instanceof RegisterScreenWizardMe || a instanceof RegisterScreenWizardAccount || a instanceof RegisterScreenWizardPhone || a instanceof RegisterScreenWizardConfirmPhone) {
							a.finish();
						}
					}
				});
			}
			
			return true;
		} else if (accountName != null && accountName.length() > 0 &&
			       password != null && password.length() > 0) {
			
			// attempt login

			TrillianAPI.GetInstance().AstraLogin(accountName, password, null, null, null, null, null);
			// True here means only that a login was started, not that it succeeded.
			return true;
		}
		return false;
	}

	/**
	 * Checks only that all three fields are non-empty; onPrepareOptionsMenu uses it to enable or
	 * disable the Next item, while the real rules live in validateAll.
	 */
	private boolean hasAllFields() {
		if (usernameField.getText().length() > 0 && passwordField.getText().length() > 0 && emailField.getText().length() > 0) 
			return true;
		return false;
	}

	public static String getPassword() {
		return password;
	}
	
	public static String getAccountName() {
		return accountName;
	}

	private void submitForm() {
		// While any field is empty, the first attempt moves focus to the next field in the same
		// parent instead of validating. When the focused field is the last child, no next field is
		// found, or a cast fails, control falls through to validation, which shows the matching
		// error.
		if (usernameField.getText().length() <= 0 || passwordField.getText().length() <= 0 || emailField.getText().length() <= 0) {
			try {
				if (((ViewGroup)usernameField.getParent()).focusSearch(((ViewGroup)usernameField.getParent()).getFocusedChild(), View.FOCUS_FORWARD) != null) {
					if (((ViewGroup)usernameField.getParent()).indexOfChild(((ViewGroup)usernameField.getParent()).getFocusedChild()) != ((ViewGroup)usernameField.getParent()).getChildCount()-1) {

						((ViewGroup)usernameField.getParent()).focusSearch(((ViewGroup)usernameField.getParent()).getFocusedChild(), View.FOCUS_FORWARD).requestFocus();
						return;
					}
				}
			} catch (Throwable t) {}
		}

		// validate all user input
		
		if (validateAll()) {
			// The EULA dialog is shown only until it is accepted once; after that, submits create
			// the account directly.
			if (!eulaAccepted) {
				showEulaDialog();
			} else {
				createAccount();
			}
		}
	}

	/**
	 * The accept button sets eulaAccepted and sends the request, the neutral button opens the EULA
	 * page, and cancel or back leaves the form as it was.
	 */
	private void showEulaDialog() {
		
		ActivityQueue.getInstance().requestDialog(eulaDialogId, new ActivityQueue.DialogFactory() {
			
			@Override
			public Dialog createDialog(int id, Activity a, ActivityQueue.DismissListenerHolder context) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterScreenWizardAccount.this);
				
				builder.setCancelable(true);
				builder.setMessage(ResourceIds4.eulaMessage);
				builder.setPositiveButton(ResourceIds4.eulaAccept, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						eulaAccepted = true;
						createAccount();
					}
				});
				builder.setNeutralButton(ResourceIds4.eulaLink, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0,  int arg1) {
						StringUtils.openUrl("https://www.chatservice.example/eula");
					}
				});
				builder.setNegativeButton(ResourceIds4.cancel,  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// nothing to do
					}
				});
				
				return builder.create();
			}
		}, null);
	}
	
	public static void setLaunchHome(boolean launchHome) {
		RegisterScreenWizardAccount.launchHome = launchHome;
	}
	
	public static void setPassword(String password) {
		RegisterScreenWizardAccount.password = password;
	}
	
	public static void setAccountName(String accountName) {
		RegisterScreenWizardAccount.accountName = accountName;
	}

	/**
	 * Connection callbacks for the sign-up request; both paths end by dismissing the progress
	 * dialog and showing a message, except for early errors.
	 */
	private class CreateAccountHandler extends SslCertificateHandler {
		private int errorCount = 0;
		
		@Override
		public boolean onError(ConnectionThread connection, Object requestContext, Object exception) {
			LogFile.GetInstance().Write("RegisterScreenWizardAccount.CreateAccountHandler.OnResponseException(): exception = " + exception.toString());
			// The count is never reset. Errors one to four return false without touching the
			// dialog; from the fifth error on it dismisses the progress dialog, shows a connection
			// error and returns true.
			errorCount++;
			if (errorCount >= 5) {
				dismissProgress();
				ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(ResourceIds4.connectionError));
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onResponse(ConnectionThread connection, int statusCode, Object requestContext, String responseSnippet, Vector headers, InputStream responseData) {
			try {
				// Any status other than 200, including redirects, ends with the connection error,
				// and the body is not parsed.
				if (statusCode!=200) {
					dismissProgress();
					ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(ResourceIds4.connectionError));
					return true;
				}
				
				if (LogFile.GetInstance().IsInLoggedMode()) {
					LogFile.GetInstance().Write("RegisterScreenWizardAccount.CreateAccountHandler.OnResponseData requestSnippet = ", (String)requestContext, " responseSnippet = ", responseSnippet);
				}
				
				// The parse result is read back only through the parser's getters below.
				parser.Parse(responseSnippet);
				if (parser.GetGateKeeperResult()) {
					
					// success: set this as the default account.
					
					AstraAccount a = AstraAccountsStorage.getInstance().findAccount(accountName);
					// Adds a new stored account when none exists under this name; otherwise the
					// existing entry is updated.
					if (a == null) {
						
						// add this account
						
						AstraAccountsStorage.getInstance().addAccount(accountName, accountName, password, null, false, true, false);
					} else {
						
						// modify this account
						
						a.setServerName(password);
					}

					// save account config
					
					if (AstraAccountsStorage.isInlineStorage())
						AstraAccountsStorage.getInstance().scheduleSave();
					else
						AstraAccountsStorage.getInstance().scheduleSaveDelayed(0);

					// Remembers this name as the previously logged-in account.
					GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT", accountName, false);
					
					// move on to home screen

					dismissProgress();
					// With the credentials just stored by createAccount, this either navigates,
					// when already logged in, or starts the login.
					continueIfLoggedIn();
				} else {
					
					// account creation failed

					dismissProgress();

					// determine what to do pass message to user

					String ask = parser.GetGateKeeperFailureCode();
					String failureMessage = parser.GetGateKeeperFailureMessage();

					// With no failure code, the server's message is shown when it is non-empty,
					// and a generic error otherwise. The code "astra" gets its own dialog and
					// refocuses the username field. Any other code is handled like a missing code.
					if (ask == null) {
						if (failureMessage!= null && failureMessage.length() > 0) {
							ActivityQueue.showMessage(failureMessage);
						} else {
							ActivityQueue.showDialog(ResourceIds4.genericError);
						}
					} else {
						if ("astra".equals(ask)) {
							ActivityQueue.showDialog(ResourceIds4.astraAccountError);
							
							// Focus is requested through runOnUiThread because view calls must run
							// on the UI thread.
							RegisterScreenWizardAccount.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try { usernameField.requestFocus(); } catch (Throwable t) {} 
								}
							});
						} else {
							if (failureMessage!= null && failureMessage.length() > 0) {
								ActivityQueue.showMessage(failureMessage);
							} else {
								ActivityQueue.showDialog(ResourceIds4.genericError);
							}
						}
					}
				}					
			} catch (Throwable t) {
				// Any exception while handling the response, including parse errors, ends with the
				// progress dialog dismissed and a generic error shown.
				dismissProgress();
				ActivityQueue.showDialog(ResourceIds4.genericError);
				LogFile.GetInstance().Write("RegisterScreenWizardAccount.CreateAccountHandler.OnResponseData Exception: Error during processing of response. What(): " + t.toString());
			}
			// Every path that reaches here returns true.
			return true;
		}
	};
	
	/**
	 * The progress dialog cannot be cancelled by back or by touching outside; only its Cancel
	 * button closes it, and that button also asks the connection to drop the pending request.
	 */
	private final void showProgress() {
		ActivityQueue.getInstance().requestDialog(progressDialogId, new ActivityQueue.DialogFactory() {
			
			@Override
			public Dialog createDialog(int id, Activity a, ActivityQueue.DismissListenerHolder context) {
				// indeterminate progress dialog while the account is being created
				activeDialogId = id;
				// Built on the activity the queue passes in, not necessarily this one.
				final ProgressDialog pd = new ProgressDialog(a);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.setMessage(RegisterScreenWizardAccount.this.getResources().getText(ResourceIds4.creatingAccount));
				pd.setButton(DialogInterface.BUTTON_NEGATIVE, RegisterScreenWizardAccount.this.getResources().getText(ResourceIds4.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						try {
							// The pending request is identified by the connection's current body;
							// failures here are ignored, since the dialog is already closed.
							connection.cancelRequest(connection.getBody());
						} catch (Throwable e) {}
					}
				});

				return pd;
			}
		}, null);
	}

	private boolean validateAll() {
		// Short-circuits in order, so only the first failing check shows its dialog.
		return validateUsername() && validatePassword() && validateEmail();
	}

	private boolean validateEmail() {
		String email = emailField.getText().toString();
		// Only checks that an '@' and a '.' appear somewhere: "a.b@c" passes and "user@host"
		// fails.
		if (email.indexOf('@') < 0 || email.indexOf('.') < 0) {
			ActivityQueue.showDialogWithAction(ResourceIds4.invalidEmail, new Runnable() {
				@Override
				public void run() {
					try { emailField.requestFocus(); } catch (Throwable t) {}
				}
			}, null);
			return false;
		} else  {
			return true;
		}
	}
	
	/**
	 * Static version for other screens: it shows the same dialog but does not move focus.
	 */
	public static boolean validateEmailString(String email) {
		if (email.indexOf('@') < 0 || email.indexOf('.') < 0) {
			ActivityQueue.showDialog(ResourceIds4.invalidEmail);
			return false;
		} else  {
			return true;
		}
	}
	
	private boolean validatePassword() {
		// Accepted lengths are 8 to 32 characters inclusive; the password text is not trimmed.
		if (passwordField.getText() == null || passwordField.getText().length() < 8 || passwordField.getText().length() > 32) {
			ActivityQueue.showDialogWithAction(ResourceIds4.invalidPassword, new Runnable() {
				@Override
				public void run() {
					passwordField.requestFocus();
				}
			}, null);
			return false;
		}
		return true;
	}

	private boolean validateUsername() {
		String username = usernameField.getText().toString();
		// Accepted lengths are 6 to 64 characters inclusive.
		if (username==null || username.length()<6 || username.length() > 64) {
			ActivityQueue.showDialogWithAction(ResourceIds4.usernameLength, new Runnable() {
				@Override
				public void run() {
					usernameField.requestFocus();
				}
			}, null);
			return false;
		}

		// first char must be a letter

		if (!Character.isLetter(username.charAt(0))) {
			ActivityQueue.showDialogWithAction(ResourceIds4.usernameStartsNotLetter, new Runnable() {
				@Override
				public void run() {
					usernameField.requestFocus();
				}
			}, null);
			return false;
		}

		// first char and last char may not be a . 

		if (username.charAt(0) == '.' || username.charAt(username.length()-1) == '.') {
			ActivityQueue.showDialogWithAction(ResourceIds4.usernameDotError, new Runnable() {
				@Override
				public void run() {
					usernameField.requestFocus();
				}
			}, null);
			return false;
		}

		// can not contain invalid characters

		for (int i=0; i<username.length(); i++) {
			// Allowed characters are letters, digits, '.', '-' and '_', and Character.isLetter
			// also accepts non-Latin letters. For "jo..hn", i = 2 sees '.' followed by '.', so the
			// dot error is shown.
			if (!Character.isLetter(username.charAt(i)) && !Character.isDigit(username.charAt(i)) && 
				username.charAt(i) != '.' && username.charAt(i) != '-' && username.charAt(i) != '_') {
				ActivityQueue.showDialogWithAction(ResourceIds4.usernameInvalidChar, new Runnable() {
					@Override
					public void run() {
						usernameField.requestFocus();
					}
				}, null);
				return false;
			}
			
			// no consecutive . characters

			if (i + 1 < username.length() && username.charAt(i) == '.' && username.charAt(i + 1) == '.') {
				ActivityQueue.showDialogWithAction(ResourceIds4.usernameDotError, new Runnable() {
					@Override
					public void run() {
						usernameField.requestFocus();
					}
				}, null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the body with keys au (name), ae (email), ap (password), v (app version), p
	 * (platform), c (client), cm=1, and optionally fn, ln and av. It then sends the body and shows
	 * the progress dialog.
	 */
	public void createAccount() {

		// canonicalize the username and email address

		accountName = StringUtils.normalize(usernameField.getText().toString());
		// The password is sent exactly as typed; only the name and email are normalized.
		password = passwordField.getText().toString();
		String email = StringUtils.normalize(emailField.getText().toString());

		// send the request

		StringBuilder sb = new StringBuilder();
		sb.append("au="); sb.append(StringUtils.urlEncode(accountName));

		sb.append("&ae=");
		sb.append(StringUtils.urlEncode(email));

		sb.append("&ap="); 
		sb.append(StringUtils.urlEncode(password));

		sb.append("&v=" + StringUtils.urlEncode(ThemeResources2.getInstance().getAppVersion()));
		
		sb.append("&p=" + StringUtils.urlEncode("Android"));
		
		sb.append("&c=Trillian");
		
		sb.append("&cm=1");
		
		// optional information from creation wizard screen #1
		
		if (RegisterScreenWizardMe.getFirstName() != null && RegisterScreenWizardMe.getFirstName().length() > 0)
			sb.append("&fn=" + StringUtils.urlEncode(RegisterScreenWizardMe.getFirstName()));
		
		if (RegisterScreenWizardMe.getLastName() != null && RegisterScreenWizardMe.getLastName().length() > 0)
			sb.append("&ln=" + StringUtils.urlEncode(RegisterScreenWizardMe.getLastName()));
		
		// optional user image from creation wizard screen #1

		try {
			// The photo is sent only if it is 1 to 65534 bytes; it is base64-encoded and then
			// URL-encoded. If encoding throws, the request goes out without the photo.
			if (RegisterScreenWizardMe.getPhotoBytes() != null && RegisterScreenWizardMe.getPhotoBytes().length > 0 && RegisterScreenWizardMe.getPhotoBytes().length < 65535) {
				sb.append("&av=");
				sb.append(StringUtils.urlEncode(StringUtils.base64Encode(RegisterScreenWizardMe.getPhotoBytes())));
			}
		} catch (Throwable t) {}
		
		// set post parameters
		
        connection.setBaseUrl(signupUrl);
        // The connection is resumed before sending because onDestroy pauses it; the base URL must
        // already be set when sendPlainRequest runs.
        connection.resume();
		connection.sendPlainRequest(sb.toString(), handler);
		showProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState); 
	     setContentView(ResourceIds3.signupLayout);

	     StringUtils.registerActivity(this);

	     ActivityBaseStuff.setupToolbar(this);

	     getSupportActionBar().setIcon(android.R.color.transparent);
	     getSupportActionBar().setTitle(ResourceIds4.actionBarTitle);
	     getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	     // EditText fields
	     
		 usernameField = (EditText)findViewById(R.id.username);
		 passwordField = (EditText)findViewById(R.id.password);
		 emailField = (EditText)findViewById(R.id.email);
		 legalText = (TextView)findViewById(R.id.legal);
		 // LinkMovementMethod is what lets the clickable span added on focus receive taps.
		 legalText.setMovementMethod(LinkMovementMethod.getInstance());
		 
		 // set up the text above the controls that explains what inputs are expected
		 
		 View.OnFocusChangeListener oFCL = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == usernameField) {
					legalText.setText(ResourceIds4.legalPrefix);
					
					String prefix = ThemeResources2.getInstance().getString2(ResourceIds4.legalPrefix);
					String suffix = ThemeResources2.getInstance().getString2(ResourceIds4.legalLinkText);

					// The two spaces shift the span start: with a 20-character prefix and a
					// 12-character link text, the span covers offsets 22 to 34.
					legalText.setText(prefix + "  " + suffix, TextView.BufferType.SPANNABLE);
					
					ColorTintUtils.applyLinkTint(legalText);
			        
					Spannable span = (Spannable)legalText.getText();
			        span.setSpan(new ColorTintUtils.NoSelectionClickableSpan(span) {

						@Override
						public void onClick(View widget) {
							
							// link clicked: show the info dialog
							
							ActivityQueue.getInstance().requestDialog(privacyDialogId, new ActivityQueue.DialogFactory() {
								
								@Override
								public Dialog createDialog(int id, Activity a, ActivityQueue.DismissListenerHolder context) {
									AlertDialog.Builder builder = new AlertDialog.Builder(RegisterScreenWizardAccount.this);
									builder.setCancelable(true);
									builder.setTitle(ResourceIds4.privacyTitle);
									builder.setMessage(ResourceIds4.privacyMessage);
									builder.setPositiveButton(ResourceIds4.ok, null);
									return builder.create();
								}
							}, null);

						}
			        	
			        }, prefix.length() + 2, prefix.length() + 2 + suffix.length(), 0);
				} else if (v == passwordField) {
					legalText.setText(ResourceIds4.passwordHint);
				} else if (v == emailField) {
					legalText.setText(ResourceIds4.emailHint);
				}
			}
		};
		
		usernameField.setOnFocusChangeListener(oFCL);
		passwordField.setOnFocusChangeListener(oFCL);
		emailField.setOnFocusChangeListener(oFCL);
		
		// email field: submit the form on the "done" action

		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener () {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the default editor action run after submitForm.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					submitForm();
				
				return false;
			}
		});
		
		// common code
		
		TextWatcher textWatcher = new android.text.TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit invalidates the menu, so onPrepareOptionsMenu runs again and re-checks
				// hasAllFields for the Next item.
				invalidateOptionsMenu();
			}
			
		};
	    
		// user changed something: update button state
		
		usernameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);
		emailField.addTextChangedListener(textWatcher);

	    // acquire a connection from the pool
	    
		connection = ConnectionPool.getInstance().acquire();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pauses the connection and clears its queues, so no response is delivered once the
		// activity is gone.
		connection.pause();
		connection.clearQueues();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish(); 
			return true;
		// Id 0 is the Next item that onPrepareOptionsMenu adds.
		case 0:
			submitForm();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item;
		// The item uses group 0, id 0 and order 0, which onOptionsItemSelected maps to submitForm.
		item = menu.add(0, 0, 0, getResources().getText(ResourceIds4.menuNext));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		item.setEnabled(hasAllFields());
		
		return true;
	}
}
