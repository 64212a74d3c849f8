/*
 * Login activity with username and password fields, a second-factor code field, a cancel button,
 * account-recovery links and a web view used when the network communicator reports a transport
 * host. updateLoginState derives most widgets' visibility and enabled state from the API's login
 * and session state. onCreate, onResume, the text watchers, loginAccount and the static refresh
 * helpers all funnel into it. The static helpers post to the UI queue and act only when this
 * screen is the top activity. Recovery requests share one pooled connection, one RecoverHandler
 * and a progress dialog keyed by progressDialogId, while expired-password changes arrive through
 * static pending fields.
 */
package com.belravo.trillian.android;

import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

public class ShortLoginScreen extends BaseActivity {
	/**
	 * Dialog ids are taken once from ActivityQueue.nextRequestCode when the class loads and serve
	 * as keys for requesting and removing dialogs; the two package-visible expired-password ids
	 * are also used by the helper classes that run that flow.
	 */
	final static int chooserDialogId = ActivityQueue.nextRequestCode();
	final static int usernameDialogId = ActivityQueue.nextRequestCode();
	final static int credentialsDialogId = ActivityQueue.nextRequestCode();
	private final static int progressDialogId = ActivityQueue.nextRequestCode();
	static final int passwordChangeDialogId = ActivityQueue.nextRequestCode();
	static final int expiredPasswordProgressDialogId = ActivityQueue.nextRequestCode();
	/**
	 * Pending expired-password request, written on the UI queue by setPendingPasswordChange and
	 * consumed once by showPendingPasswordChange; being static, it waits for a login screen to
	 * resume if none is on top.
	 */
	private static boolean hasPendingPasswordChange = false;
	private static String pendingUsername;
	private static String pendingPassword;
	private static boolean launchHandled = false;
	EditText usernameField;
	EditText passwordField;
	private EditText twoFactorField;
	private TextView statusText;
	TextView linkText;
	ProgressBar linkProgress;
	Button loginButton;
	private Button twoFactorButton;
	private Button cancelButton;
	private ProgressBar loadingBar;
	private View formContainer;
	private View webViewContainer;
	private WebView webView;
	/**
	 * Account id saved as previously logged in, read in onCreate and filled in by
	 * restorePreviousAccount when the username field is empty on resume.
	 */
	String previousAccount;
	/**
	 * Acquired from the pool on the first recovery request and reused afterwards; onDestroy pauses
	 * it and clears its queues.
	 */
	private ConnectionThread connectionThread;
	/**
	 * Shared by both recovery requests, so its failureCount adds up errors across all of them for
	 * this screen instance.
	 */
	private RecoverHandler recoverHandler = new RecoverHandler();
	private boolean useSecureConnection = false;
	/**
	 * Loading state from the previous updateLoginState call; comparing against it lets the
	 * keyboard be raised only when the state flips.
	 */
	private boolean loadingInProgress = false;

	/**
	 * Response handler for the username and password recovery requests. It tells them apart by the
	 * sender's base URL: the username endpoint selects the username messages, and any other URL
	 * selects the password ones.
	 */
	private class RecoverHandler extends SslCertificateHandler {
		private int failureCount = 0;

		private RecoverHandler() {
		}

		@Override
		public boolean onError(ConnectionThread sender, Object body, Object what) {
			LogFile.GetInstance().Write("ShortLoginScreen.RecoverHandler.OnResponseException(): exception = " + what.toString());
			this.failureCount++;
			if (this.failureCount < 5) {
				return false;
			} else {
				ShortLoginScreen.this.dismissRecoverProgress();
				int messageId = StringUtils.isSameString(sender.getBaseUrl(), "https://www.service.example/api/user/0.1/index.php/username") ? ResourceIds4.username_recovery_failed : ResourceIds4.password_recovery_failed;
				String message = ThemeResources2.getInstance().getString2(messageId);
				ActivityQueue.showMessage(message);
				return true;
			}
		}

		@Override
		public boolean onResponse(ConnectionThread sender, int status, Object body, String responseBody, Vector headers, InputStream fullResponse) {
            try {
                ShortLoginScreen.this.dismissRecoverProgress();
                if (status != 200) {
                    int messageId = StringUtils.isSameString(sender.getBaseUrl(), "https://www.service.example/api/user/0.1/index.php/username") ? ResourceIds4.username_recovery_failed : ResourceIds4.password_recovery_failed;
				    String message = ThemeResources2.getInstance().getString2(messageId);
				    ActivityQueue.showMessage(message);
                    return true;
                }
                if (LogFile.GetInstance().IsInLoggedMode()) {
                    String requestSnippet = (String)body;
                    LogFile.GetInstance().Write("ShortLoginScreen.RecoverHandler.OnResponseData requestSnippet = ", requestSnippet, " responseSnippet = ", responseBody);
                }
                if (responseBody == null || responseBody.indexOf("success") < 0) {
                    int messageId = StringUtils.isSameString(sender.getBaseUrl(), "https://www.service.example/api/user/0.1/index.php/username") ? ResourceIds4.username_recovery_failed : ResourceIds4.password_recovery_failed;
				    String message = ThemeResources2.getInstance().getString2(messageId);
				    ActivityQueue.showMessage(message);
                } else {
                    int messageId = StringUtils.isSameString(sender.getBaseUrl(), "https://www.service.example/api/user/0.1/index.php/username") ? ResourceIds4.username_recovery_sent : ResourceIds4.password_recovery_sent;
				    String message = ThemeResources2.getInstance().getString2(messageId);
				    ActivityQueue.showMessage(message);
                }
            } catch (Throwable ex) {
                int messageId = StringUtils.isSameString(sender.getBaseUrl(), "https://www.service.example/api/user/0.1/index.php/username") ? ResourceIds4.username_recovery_failed : ResourceIds4.password_recovery_failed;
				String message = ThemeResources2.getInstance().getString2(messageId);
				ActivityQueue.showMessage(message);
                LogFile.GetInstance().Write("ShortLoginScreen.RecoverHandler.OnResponseData Exception: Error during processing of response. What(): " + ex.toString());
            }
			return true;
		}
	}

	/**
	 * Asks the server to mail the password for accountName to emailAddress, and does nothing
	 * unless both are non-empty. The values are URL-encoded into the ae, au, v, p and c form
	 * fields.
	 */
	final void sendEmailCredentials(final String emailAddress, final String accountName) {
		if (emailAddress != null && emailAddress.length() > 0 && accountName != null && accountName.length() > 0) {
			if (this.connectionThread == null) {
				this.connectionThread = ConnectionPool.getInstance().acquire();
			}
			String paramEmail = StringUtils.encodeParam(emailAddress);
			String paramAccount = StringUtils.encodeParam(accountName);
			String paramVersion = StringUtils.encodeParam(ThemeResources2.getInstance().getAppVersion());
			paramVersion = "&v=" + paramVersion;
			String paramPlatform = StringUtils.encodeParam("Android");
			paramPlatform = "&p=" + paramPlatform;
			// The base URL is set before sending because RecoverHandler picks its messages from
			// sender.getBaseUrl(); this endpoint differs from the username one, so its results
			// show the password messages.
			this.connectionThread.setBaseUrl("https://www.service.example/api/user/0.1/index.php/security/email");
			this.connectionThread.resume();
			this.connectionThread.sendPlainRequest("ae=" + paramEmail + "&au=" + paramAccount + paramVersion + paramPlatform + "&c=Trillian", this.recoverHandler);
			// The progress dialog's cancel button aborts this request through the same connection.
			this.showProgressDialog(ThemeResources2.getInstance().getString2(ResourceIds4.recover_progress_message));
		}
	}

	/**
	 * Asks the server to mail the username tied to emailAddress, and is skipped for a null or
	 * empty address. It uses the same form fields as sendEmailCredentials, without au.
	 */
	final void sendUsernameCheck(final String emailAddress) {
        if (emailAddress != null && emailAddress.length() > 0) {
            if (this.connectionThread == null) {
                this.connectionThread = ConnectionPool.getInstance().acquire();
            }
            String paramEmail = StringUtils.encodeParam(emailAddress);
            String paramVersion = StringUtils.encodeParam(ThemeResources2.getInstance().getAppVersion());
            paramVersion = "&v=" + paramVersion;
            String paramPlatform = StringUtils.encodeParam("Android");
            paramPlatform = "&p=" + paramPlatform;
            // This base URL is exactly the one RecoverHandler compares against, so this request
            // gets the username messages.
            this.connectionThread.setBaseUrl("https://www.service.example/api/user/0.1/index.php/username");
            this.connectionThread.resume();
            this.connectionThread.sendPlainRequest("ae=" + paramEmail + paramVersion + paramPlatform + "&c=Trillian", this.recoverHandler);
            this.showProgressDialog(ThemeResources2.getInstance().getString2(ResourceIds4.recover_progress_message));
        }
    }

	/**
	 * Starts a login for accountId. It needs a non-empty id, and a non-empty password unless the
	 * communicator uses the new protocol; otherwise nothing happens. It is called on the UI thread
	 * from the login button and, after an expired-password change, with the new password.
	 */
	final void loginAccount(final String accountId, final String password) {
		if (accountId.length() >= 1 && (password.length() >= 1 || TrillianAPI.GetInstance().GetNetworkCommunicator().usesNewProtocol())) {
			// Forcing the loading state switches the form to its loading layout right away,
			// without waiting for isLoginInProgress to report the login.
			this.updateLoginState(true);
			BackgroundExecutor.submit(new Runnable() {
				@Override
				public void run() {
					AstraAccount account = AstraAccountsStorage.getInstance().findAccount(accountId);
					// An unknown id is stored as a new account with the entered password before
					// the login is sent.
					if (account == null) {
						AstraAccountsStorage.getInstance().addAccount(accountId, accountId, password, null, false, true, false);
						AstraAccountsStorage.getInstance().findAccount(accountId);
					} else {
						account.setServerName(password);
					}
					PasscodeScreen.saveCurrentTimestamp();
					TrillianAPI.GetInstance().AstraLogin(accountId, password, null, null, null, null, null);
					// Saving is queued as its own task, after the login has been started.
					BackgroundExecutor.submit(new Runnable() {
                        public void run() {
                            if (AstraAccountsStorage.isInlineStorage()) {
                                AstraAccountsStorage.getInstance().scheduleSave();
                            } else {
                                AstraAccountsStorage.getInstance().scheduleSaveDelayed(0);
                            }
                        }
                    });
				}
			});
		}
	}

	/**
	 * The flag and both fields are cleared before the dialog is requested, so a later call, such
	 * as the next onResume, does not show it twice.
	 */
	private void showPendingPasswordChange() {
		if (hasPendingPasswordChange) {
			hasPendingPasswordChange = false;
			String username = pendingUsername;
			String password = pendingPassword;
			pendingUsername = null;
			pendingPassword = null;

			ActivityQueue.getInstance().requestDialog(passwordChangeDialogId, new PasswordChangeDialog(this, username, password), null);
		}
	}

	/**
	 * Removes the recovery progress dialog; any exception from the removal is swallowed so callers
	 * in the response handlers can go on.
	 */
	private final void dismissRecoverProgress() {
		try {
			ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.progressDialogId);
		} catch (Throwable t) {
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if (this.isLoginInProgress()) {
				return;
			}
		} catch (Throwable t) {
			// Pass through
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceIds3.short_login_screen);
		ActivityBaseStuff.setupToolbar(this);
		this.getSupportActionBar().setIcon(android.R.color.transparent);
		this.getSupportActionBar().setTitle(ResourceIds4.login_title);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.statusText = (TextView) this.findViewById(R.id.status_text);
		this.loadingBar = (ProgressBar) this.findViewById(R.id.loading_bar);
		int backgroundColor = ThemeResources2.getInstance().getAccentColor();
		// The accent color is masked and combined with one of two constants chosen by isDarkTheme
		// before it becomes the status background.
		backgroundColor = (backgroundColor & 16777215) | (ThemeResources2.getInstance().isDarkTheme() ? 352321536 : 536870912);
		this.statusText.setBackgroundColor(backgroundColor);
		this.loginButton = (Button) this.findViewById(R.id.login_button);
		this.twoFactorButton = (Button) this.findViewById(R.id.send_code_button);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_button);
		this.formContainer = this.findViewById(R.id.form_container);
		this.webViewContainer = this.findViewById(R.id.web_view_container);
		// The web view container is itself the WebView, so showing or hiding the container shows
		// or hides the page.
		this.webView = (WebView) this.webViewContainer;
		this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The username is trimmed and lower-cased, while the password is taken as typed.
				String username = ShortLoginScreen.this.getTrimmedUsername();
				String password = ShortLoginScreen.this.passwordField.getText().toString();
				TrillianApplication.getInstance().prepareLogin();
				ShortLoginScreen.this.loginAccount(username, password);
			}
		});
		this.twoFactorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NetworkCommunicator.ConnectionInfo requestInfo = TrillianAPI.GetInstance().GetSession2FARequest();
				// With no pending request nothing is sent, but the input is still locked below.
				if (requestInfo != null) {
					// The request is marked resumed before the code is sent; the code-field
					// watcher and updateLoginState read this to keep the send button disabled and
					// the spinner shown.
					requestInfo.resumed = true;
					TrillianAPI.GetInstance().SendSession2faResponse(ShortLoginScreen.this.twoFactorField.getText().toString());
				}
				// Input is locked and the spinner shown while the code is
				// being sent.
				ShortLoginScreen.this.twoFactorField.setEnabled(false);
				ShortLoginScreen.this.twoFactorButton.setEnabled(false);
				ShortLoginScreen.this.loadingBar.setVisibility(View.VISIBLE);
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The logoff or login cancel runs off the UI thread. After 5000 ms the cancel
				// button is enabled again only if still logged in; otherwise it stays disabled
				// until updateLoginState resets it.
				BackgroundExecutor.submit(new Runnable() {
					@Override
					public void run() {
						if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
							TrillianAPI.GetInstance().AstraLogoff();
						} else {
							TrillianAPI.GetInstance().CancelAstraLogin();
						}
						ActivityQueue.getInstance().postDelayed(5000L, new Runnable() {
                            @Override
                            public void run() {
                                if (!TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                                    return;
                                }
                                ShortLoginScreen.this.cancelButton.setEnabled(true);
                            }
                        });
					}
				});
				// Disabled at once on the UI thread so repeated taps do not queue more logoffs or
				// cancels.
				ShortLoginScreen.this.cancelButton.setEnabled(false);
			}
		});
		this.linkProgress = (ProgressBar) this.findViewById(R.id.link_progress);
		this.linkText = (TextView)this.findViewById(R.id.link_text);

		final String enterLink = ThemeResources2.getInstance().getString2(ResourceIds4.login_help_text);
		final String orLink = ThemeResources2.getInstance().getString2(ResourceIds4.recover_link_text);
		this.linkText.setMovementMethod(LinkMovementMethod.getInstance());
		// The link text is the help text, two spaces, then the recovery text; the span set below
		// starts after the two spaces and covers only the recovery text. Example: a help text of
		// length 10 and a recovery text of length 7 give a span from 12 to 19.
		this.linkText.setText(enterLink + "  " + orLink, TextView.BufferType.SPANNABLE);
		ColorTintUtils.applyLinkTint(this.linkText);
        ((Spannable)this.linkText.getText()).setSpan(new ColorTintUtils.NoSelectionClickableSpan((Spannable)this.linkText.getText()) {
			@Override
			public void onClick(View theView) {
				// While the lookup runs, the link is hidden, a spinner is shown,
				// and the login button and username field are disabled. Their earlier enabled
				// states are captured so they can be restored exactly.
				ShortLoginScreen.this.linkText.setVisibility(View.GONE);
				ShortLoginScreen.this.linkProgress.setVisibility(View.VISIBLE);
				boolean wasEnabled = ShortLoginScreen.this.loginButton.isEnabled();
				ShortLoginScreen.this.loginButton.setEnabled(false);
				boolean usernameWasEnabled = ShortLoginScreen.this.usernameField.isEnabled();
				ShortLoginScreen.this.usernameField.setEnabled(false);
                Runnable runnable = new Runnable() {
                    public void run() {
                        // A domain that publishes its own IMPP service gets a notice instead of the recovery options
                        String domain = StringUtils.getDomainPart(ShortLoginScreen.this.getTrimmedUsername());
                        final boolean hasServiceRecord = domain != null && StringUtils.lookupServiceRecord("_impp-media._tcp." + domain) != null;
                        // The SRV lookup and a fixed 3000 ms pause both block, which is why this
                        // runs on a named background thread; the spinner stays up for at least the
                        // pause.
                        StringUtils.sleepQuietly(3000L);
                        // View changes go back through the UI queue, since Android views may only
                        // be touched on the UI thread.
                        ActivityQueue.getInstance().post(new Runnable() {
                            public void run() {
                                ShortLoginScreen.this.linkText.setVisibility(View.VISIBLE);
                                ShortLoginScreen.this.linkProgress.setVisibility(View.GONE);
                                ShortLoginScreen.this.loginButton.setEnabled(wasEnabled);
                                ShortLoginScreen.this.usernameField.setEnabled(usernameWasEnabled);

                                if (hasServiceRecord) {
                                    ActivityQueue.showDialog(ResourceIds4.recover_unavailable_message);
                                } else {
                                    // Position 0 is password recovery and position 1 is username
                                    // recovery, the order ForgotCredentialsListener expects.
                                    ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(ShortLoginScreen.this, android.R.layout.select_dialog_item, new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.recover_password_option), (ThemeResources2.getInstance().getString2(ResourceIds4.recover_username_option))});
                                    final android.content.DialogInterface.OnClickListener optionListener = new ForgotCredentialsListener();
                                    ActivityQueue.getInstance().requestDialog(ShortLoginScreen.chooserDialogId, new ActivityQueue.DialogFactory() {
                                        public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder holder) {
                                            Dialog dialog = DialogUtils.createListDialog(activity, null, optionsAdapter, optionListener, null, null, null, null, null, null);
                                            // Clearing these window flags lets the list dialog
                                            // take focus and keyboard input.
                                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                            return dialog;
                                        }
                                    }, null);
                                }
                            }
                        });
                    }
                };

                BackgroundExecutor.submitNamed("JobThreads.ModalDialog_Stuff_Thread", runnable);
            }
		}, enterLink.length() + 1 + 1, enterLink.length() + 1 + 1 + orLink.length(), 0);
		this.usernameField = (EditText)this.findViewById(R.id.username_field);
		this.passwordField = (EditText)this.findViewById(R.id.password_field);
		this.twoFactorField = (EditText)this.findViewById(R.id.two_factor_field);
		this.previousAccount = GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT");
		this.usernameField.addTextChangedListener(new TextWatcher() {
			String lastUsername;

			@Override
			public void afterTextChanged(Editable in) {
				// When a non-empty earlier username changes, for example from a@x to a@y, the
				// password is cleared, the server version reset and a refresh posted. The first
				// value, while lastUsername is still null, clears nothing.
				if (lastUsername != null && lastUsername.length() > 0 && !StringUtils.isSameString(lastUsername, ShortLoginScreen.this.getTrimmedUsername())) {
					lastUsername = ShortLoginScreen.this.getTrimmedUsername();
					ShortLoginScreen.this.passwordField.setText(null);
					TrillianAPI.GetInstance().GetNetworkCommunicator().resetServerVersion();
					ActivityQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            ShortLoginScreen.this.refreshLoginState();
                        }
                    });
				}
				lastUsername = ShortLoginScreen.this.getTrimmedUsername();
				// The login button needs a username and either a password or the new protocol, the
				// same rule loginAccount checks.
				if (ShortLoginScreen.this.getTrimmedUsername().length() > 0 && (ShortLoginScreen.this.passwordField.getText().length() > 0 || TrillianAPI.GetInstance().GetNetworkCommunicator().usesNewProtocol())) {
					ShortLoginScreen.this.loginButton.setEnabled(true);
				} else {
					ShortLoginScreen.this.loginButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// Losing focus on the username calls the onFieldsChanged hook, which is empty here.
		this.usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					ShortLoginScreen.this.onFieldsChanged();
				}
			}
		});
		this.passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable in) {
				// Here the password may also be skipped when its field is not visible, as when
				// updateLoginState hides it for a non-limited session. The menu is rebuilt because
				// onPrepareOptionsMenu uses the same test.
				if (ShortLoginScreen.this.getTrimmedUsername().length() > 0 && (ShortLoginScreen.this.passwordField.getText().length() > 0 || ShortLoginScreen.this.passwordField.getVisibility() != 0)) {
					ShortLoginScreen.this.loginButton.setEnabled(true);
				} else {
					ShortLoginScreen.this.loginButton.setEnabled(false);
				}
                ShortLoginScreen.this.invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		this.twoFactorField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable in) {
				// Only a second-factor request with a non-zero sequenceId, the case that shows the
				// code field, drives the send button: it is disabled once resumed, and otherwise
				// enabled only for non-empty input.
				NetworkCommunicator.ConnectionInfo requestInfo = TrillianAPI.GetInstance().GetSession2FARequest();
				if (requestInfo != null && requestInfo.sequenceId != 0) {
					if (requestInfo.resumed) {
						ShortLoginScreen.this.twoFactorButton.setEnabled(false);
					} else if (in.length() > 0) {
						ShortLoginScreen.this.twoFactorButton.setEnabled(true);
					} else {
						ShortLoginScreen.this.twoFactorButton.setEnabled(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		StringUtils.setupKeyboardHiding(this, (ViewGroup)this.findViewById(R.id.short_login_main));
		// Runs last, after the view fields are assigned, because updateLoginState touches most of
		// them.
		this.refreshLoginState();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a connection acquired for recovery exists to stop; it is paused and its queues
		// cleared when the screen goes away.
		final ConnectionThread connection = this.connectionThread;
		if (connection != null) {
			connection.pause();
			connection.clearQueues();
		}
	}

	/**
	 * Trimmed and lower-cased with the English locale, so the result does not depend on the device
	 * locale; for example " Abc " becomes "abc".
	 */
	String getTrimmedUsername() {
		return this.usernameField.getText().toString().trim().toLowerCase(Locale.ENGLISH);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; the preferences item, added with id 10015 in
		// onPrepareOptionsMenu, opens the preferences screen after a 1000 ms delay.
		switch (item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				return true;
			}
			case 10015: {
				ActivityQueue.getInstance().postDelayed(1000L, new Runnable() {
					@Override
					public void run() {
						ActivityQueue.showActivity(GlobalPreferencesScreen.class);
					}
				});
				return true;
			}
			default: {
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The preferences item is added when no login is in progress and either the login button is
	 * enabled or the username and password requirement is unmet; with complete fields but a
	 * disabled button it is left out.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean buttonEnabled = this.getTrimmedUsername().length() > 0 && (this.passwordField.getText().length() > 0 || this.passwordField.getVisibility() != 0);
		if (this.loginButton.isEnabled() || !buttonEnabled) {
			if (!this.isLoginInProgress()) {
				menu.add(Menu.NONE, 10015, 10015, this.getResources().getText(ResourceIds4.preferences_menu_title));
			}
		}
		return true;
	}

	/**
	 * The pending expired-password dialog is shown after the refresh. When the username is empty,
	 * stored crash reports are sent and the previous account is filled in; a non-empty username
	 * returns early so typed input is kept.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.refreshLoginState();
		this.showPendingPasswordChange();
		if (this.getTrimmedUsername().length() > 0) {
			return;
		}
		CrashReporter.getInstance().sendStoredReports(this);
		this.restorePreviousAccount();
	}

	private void refreshLoginState() {
		this.updateLoginState(false);
	}

	/**
	 * Brings the form in line with the login state. When idle (no login in progress and not
	 * forced) it shows the editable form, unless logged in with a ready session and no
	 * second-factor request, in which case the screen closes. Otherwise it shows the loading
	 * layout, and a second-factor request switches it to the status text and code entry. Later
	 * steps apply to both branches: password hiding, keyboard, web view and title.
	 */
	private void updateLoginState(final boolean forceLoading) {
		boolean wasLoading = this.loadingInProgress;
		boolean focusUsername;
		if (!this.isLoginInProgress() && !forceLoading) {
			if (!TrillianAPI.GetInstance().IsAstraLoggedIn() || !TrillianAPI.GetInstance().IsSessionReady() || TrillianAPI.GetInstance().GetSession2FARequest() != null) {
				this.loadingInProgress = false;
				this.getSupportActionBar().setHomeButtonEnabled(true);
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				this.usernameField.setEnabled(true);
				this.passwordField.setVisibility(View.VISIBLE);
				this.passwordField.setEnabled(true);
				this.linkText.setVisibility(View.VISIBLE);
				this.loadingBar.setVisibility(View.GONE);
				this.onFieldsChanged();
				this.statusText.setVisibility(View.GONE);
				this.twoFactorField.setVisibility(View.GONE);
				if (this.twoFactorField.getText().length() > 0) {
					this.twoFactorField.setText(null);
				}
				this.twoFactorButton.setVisibility(View.GONE);
				// Same enabling rule as the username watcher.
				if (this.getTrimmedUsername().length() > 0 && (this.passwordField.getText().length() > 0 || TrillianAPI.GetInstance().GetNetworkCommunicator().usesNewProtocol())) {
					this.loginButton.setEnabled(true);
				} else {
					this.loginButton.setEnabled(false);
				}
				this.loginButton.setVisibility(View.VISIBLE);
				this.cancelButton.setVisibility(View.GONE);
				focusUsername = true;
			} else {
				// Already logged in with a ready session: nothing left to do on this screen
				this.finish();
				focusUsername = false;
			}
		} else {
			this.loadingInProgress = true;
			this.getSupportActionBar().setHomeButtonEnabled(false);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			this.usernameField.setEnabled(false);
			this.passwordField.setEnabled(false);
			// Invisible rather than gone, so the link keeps its space while loading.
			this.linkText.setVisibility(View.INVISIBLE);
			this.loadingBar.setVisibility(View.VISIBLE);
			this.onFieldsChanged();
			this.loginButton.setEnabled(false);
			this.cancelButton.setVisibility(View.VISIBLE);
			this.cancelButton.setEnabled(true);
			NetworkCommunicator.ConnectionInfo requestInfo = TrillianAPI.GetInstance().GetSession2FARequest();
			// A request with sequenceId 0 shows only its status text above the password field. A
			// non-zero one swaps in the code field, which is locked while resumed and otherwise
			// editable with the keyboard raised.
			if (requestInfo != null) {
				this.statusText.setVisibility(View.VISIBLE);
				this.statusText.setText(requestInfo.path);
				this.twoFactorField.setHint(requestInfo.host);
				this.loginButton.setVisibility(View.GONE);
				if (requestInfo.sequenceId != 0) {
					this.twoFactorButton.setVisibility(View.VISIBLE);
					this.passwordField.setVisibility(View.GONE);
					this.twoFactorField.setVisibility(View.VISIBLE);
					if (requestInfo.resumed) {
						this.twoFactorButton.setEnabled(false);
						this.loadingBar.setVisibility(View.VISIBLE);
						this.twoFactorField.setEnabled(false);
					} else {
						if (this.twoFactorField.getText().length() > 0) {
							this.twoFactorButton.setEnabled(true);
						} else {
							this.twoFactorButton.setEnabled(false);
						}
						this.loadingBar.setVisibility(View.GONE);
						this.twoFactorField.setEnabled(true);
						StringUtils.setKeyboardVisible(true, this.twoFactorField);
					}
				} else {
					this.twoFactorButton.setVisibility(View.GONE);
					this.passwordField.setVisibility(View.VISIBLE);
					this.twoFactorField.setVisibility(View.GONE);
				}
			} else {
				this.statusText.setVisibility(View.GONE);
				this.passwordField.setVisibility(View.VISIBLE);
				this.twoFactorField.setVisibility(View.GONE);
				this.twoFactorButton.setVisibility(View.GONE);
			}
			focusUsername = false;
		}
		boolean passwordVisible;
		// Runs after both branches, so a session that is not limited hides the password field
		// whatever was set above.
		if (!TrillianAPI.GetInstance().GetNetworkCommunicator().isSessionLimited()) {
			this.passwordField.setVisibility(View.GONE);
			passwordVisible = false;
		} else {
			passwordVisible = true;
		}
		// The keyboard is raised only when loadingInProgress changed in this call: on the password
		// field if it is visible, else on the username field when the idle form was just shown.
		if (this.loadingInProgress != wasLoading) {
			if (passwordVisible) {
				StringUtils.setKeyboardVisible(true, this.passwordField);
			} else if (focusUsername) {
				StringUtils.setKeyboardVisible(true, this.usernameField);
			}
		}
		if (TrillianAPI.GetInstance().GetNetworkCommunicator().hasTransportHost()) {
			this.getSupportActionBar().hide();
			this.loginButton.setVisibility(View.GONE);
			// The page is loaded only when the web view's original URL differs from the transport
			// host, so repeated refreshes do not reload it.
			if (!StringUtils.isSameValue(this.webView.getOriginalUrl(), TrillianAPI.GetInstance().GetNetworkCommunicator().getTransportHost())) {
				CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
				this.webView.getSettings().setJavaScriptEnabled(true);
				this.webView.getSettings().setLoadWithOverviewMode(true);
				this.webView.getSettings().setUseWideViewPort(true);
				this.webView.setWebChromeClient(new WebChromeClient());
				this.formContainer.setVisibility(View.GONE);
				this.webViewContainer.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = this.webViewContainer.getLayoutParams();
				params.width = StringUtils.getScreenWidth();
				params.height = StringUtils.getScreenHeight();
				this.webViewContainer.setLayoutParams(params);
				this.webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// After each page load the web view is kept in front once logged in, and
						// cookies are flushed to storage.
						super.onPageFinished(view, url);
						if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
							ShortLoginScreen.this.formContainer.setVisibility(View.GONE);
							ShortLoginScreen.this.webViewContainer.setVisibility(View.VISIBLE);
						}
						CookieManager.getInstance().flush();
					}
				});
				this.webView.loadUrl(TrillianAPI.GetInstance().GetNetworkCommunicator().getTransportHost());
			}
		} else {
			this.getSupportActionBar().show();
			this.formContainer.setVisibility(View.VISIBLE);
			this.webViewContainer.setVisibility(View.GONE);
		}
		// The title follows whether a second-factor request is pending.
		if (TrillianAPI.GetInstance().GetSession2FARequest() != null) {
			this.getSupportActionBar().setTitle(ResourceIds4.two_factor_title);
		} else {
			this.getSupportActionBar().setTitle(ResourceIds4.login_title);
		}
        this.invalidateOptionsMenu();
	}

	/**
	 * Empty hook, called after field or state changes.
	 */
	public void onFieldsChanged() {
	}

	/**
	 * Fills the username with the stored account's id and clears the password; a null or unknown
	 * name changes nothing. Setting the text also runs the username watcher.
	 */
	public final void fillAccount(String username) {
		AstraAccount account;
		if (username != null && (account = AstraAccountsStorage.getInstance().findAccount(username)) != null) {
			this.usernameField.setText(account.getAccountId());
			this.passwordField.setText(null);
			this.useSecureConnection = StringUtils.isTlsServer(account.getServerName());
			this.onFieldsChanged();
		}
	}

	/**
	 * True while a login request is being sent or pending, or while logged in with an active or
	 * non-limited session that is not ready yet or is still waiting on a second-factor request.
	 */
	private boolean isLoginInProgress() {
		return TrillianAPI.GetInstance().IsSessionLoginRequestIsBeeingSendingNow() || TrillianAPI.GetInstance().GetNetworkCommunicator().isLoginPending() || (TrillianAPI.GetInstance().IsAstraLoggedIn() && (TrillianAPI.GetInstance().GetNetworkCommunicator().isSessionActive() || !TrillianAPI.GetInstance().GetNetworkCommunicator().isSessionLimited()) && (!TrillianAPI.GetInstance().IsSessionReady() || TrillianAPI.GetInstance().GetSession2FARequest() != null));
	}

	/**
	 * Focus goes to the username and the form is refreshed after the previous account is filled
	 * in.
	 */
	private final void restorePreviousAccount() {
		this.fillAccount(this.previousAccount);
		this.usernameField.requestFocus();
		this.refreshLoginState();
        invalidateOptionsMenu();
	}

	/**
	 * Callable from any thread, since the work is posted to the UI queue. The dialog is shown at
	 * once if this screen is on top; otherwise it waits in the static fields for the next
	 * onResume.
	 */
	public static void setPendingPasswordChange(final String username, final String password) {
		ActivityQueue.getInstance().post(new Runnable() {
			@Override
			public void run() {
				hasPendingPasswordChange = true;
				pendingUsername = username;
				pendingPassword = password;
				Activity topActivity = ActivityQueue.getInstance().getTopActivity();
				if (topActivity instanceof ShortLoginScreen) {
					((ShortLoginScreen)topActivity).showPendingPasswordChange();
				}
			}
		});
	}

	/**
	 * Removes all, session and expired cookies from the shared WebView cookie store.
	 */
	public static void clearCookies() {
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().removeExpiredCookie();
	}

	/**
	 * Shows the recovery progress dialog under progressDialogId with the given message. It cannot
	 * be dismissed with back; its cancel button closes it and cancels the current body on
	 * connectionThread, ignoring failures.
	 */
	private final void showProgressDialog(final String message) {
		ActivityQueue.getInstance().requestDialog(progressDialogId, new ActivityQueue.DialogFactory() {
			@Override
			public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder holder) {
				ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setMessage(message);
				dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, ShortLoginScreen.this.getResources().getText(ResourceIds4.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						try {
							ShortLoginScreen.this.connectionThread.cancelRequest(ShortLoginScreen.this.connectionThread.getBody());
						} catch (Throwable t) {
							// Pass through
						}
					}
				});
				return dialog;
			}
		}, null);
	}

	/**
	 * Posted to the UI queue: it refreshes this screen if it is on top, otherwise it asks a
	 * waiting loading screen on top to try showing the short login.
	 */
	public static void refreshLoginScreen() {
		ActivityQueue.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (ActivityQueue.getInstance().getTopActivity() instanceof ShortLoginScreen) {
					((ShortLoginScreen)ActivityQueue.getInstance().getTopActivity()).refreshLoginState();
					return;
				}
				if (InitialAppLoadingScreen.shortLoginWaitsForSession && ActivityQueue.getInstance().getTopActivity() instanceof InitialAppLoadingScreen) {
					((InitialAppLoadingScreen)ActivityQueue.getInstance().getTopActivity()).tryShowShortLogin(false);
				}
			}
		});
	}

	/**
	 * Clears the password and refreshes, but only when this screen is the top activity at the time
	 * the post runs.
	 */
	public static void clearPasswordAndRefresh() {
		ActivityQueue.getInstance().post(new Runnable() {
			@Override
			public void run() {
				Activity topActivity = ActivityQueue.getInstance().getTopActivity();
				if (topActivity instanceof ShortLoginScreen) {
					ShortLoginScreen loginScreen = (ShortLoginScreen)topActivity;
					loginScreen.passwordField.setText(null);
					loginScreen.refreshLoginState();
				}
			}
		});
	}

	/**
	 * Same steps as clearPasswordAndRefresh.
	 */
	public static void resetPasswordAndRefresh() {
		ActivityQueue.getInstance().post(new Runnable() {
			@Override
			public void run() {
				Activity topActivity = ActivityQueue.getInstance().getTopActivity();
				if (topActivity instanceof ShortLoginScreen) {
					ShortLoginScreen loginScreen = (ShortLoginScreen)topActivity;
					loginScreen.passwordField.setText(null);
					loginScreen.refreshLoginState();
				}
			}
		});
	}

	/**
	 * The recovery chooser: position 0 asks for the username and email and has the password mailed,
	 * position 1 asks for the email and has the username mailed.
	 */
	final class ForgotCredentialsListener implements android.content.DialogInterface.OnClickListener {
		/**
		 * Each choice opens its own input dialog under its own id. The validators return true only
		 * after the request is sent, and false after showing an error dialog.
		 */
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which == 0) {
				ActivityQueue.getInstance().requestDialog(ShortLoginScreen.credentialsDialogId, new ActivityQueue.DialogFactory() {
					public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder holder) {
						DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog(activity, null, ThemeResources2.getInstance().getString2(ResourceIds4.submit), activity.getResources().getText(ResourceIds4.cancel), new DialogUtils.Validator() {
							public boolean validate(DialogInterface dialogInterface) {
								Dialog inputDialog = (Dialog)dialogInterface;
								// Field 1 is the email and field 0 the account name, matching the
								// addField order below.
								String email = DialogUtils.getInputTextAt(inputDialog, 1);
								String accountName = DialogUtils.getInputTextAt(inputDialog, 0);
								// A minimal email check: both characters tested with indexOf must
								// appear somewhere in the text.
								if (email != null && email.indexOf(64) >= 0 && email.indexOf(46) >= 0) {
									if (accountName != null && accountName.length() > 0) {
										ShortLoginScreen.this.sendEmailCredentials(email, accountName);
										return true;
									}
									ActivityQueue.showDialog(ResourceIds4.username_required_error);
									return false;
								}
								ActivityQueue.showDialog(ResourceIds4.invalid_email_error);
								return false;
							}
						}, null);
						Dialog dialog = builder.addField(ThemeResources2.getInstance().getString2(ResourceIds4.username_field_label), "").addField(ThemeResources2.getInstance().getString2(ResourceIds4.email_field_label), "").show();
						// Input types are applied after show(), on the fields the builder already
						// holds.
						builder.getFieldAt(0).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						builder.getFieldAt(1).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						return dialog;
					}
				}, null);
			} else if (which == 1) {
				ActivityQueue.getInstance().requestDialog(ShortLoginScreen.usernameDialogId, new ActivityQueue.DialogFactory() {
					public Dialog createDialog(int requestCode, Activity activity, ActivityQueue.DismissListenerHolder holder) {
						DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog(activity, null, ThemeResources2.getInstance().getString2(ResourceIds4.submit), activity.getResources().getText(ResourceIds4.cancel), new DialogUtils.Validator() {
							public boolean validate(DialogInterface dialogInterface) {
								String email = DialogUtils.getInputTextAt((Dialog)dialogInterface, 0);
								if (email != null && email.indexOf(64) >= 0 && email.indexOf(46) >= 0) {
									ShortLoginScreen.this.sendUsernameCheck(email);
									return true;
								}
								ActivityQueue.showDialog(ResourceIds4.invalid_email_error);
								return false;
							}
						}, null);
						Dialog dialog = builder.addField(ThemeResources2.getInstance().getString2(ResourceIds4.email_field_label), "").show();
						builder.getFieldAt(0).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						return dialog;
					}
				}, null);
			}
		}
	}
}
