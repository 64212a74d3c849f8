package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.Vector;

import network.BacklogState;
import tasks.CancelAccountTask;

/**
 * Screen that asks for the passcode before the app can be used.
 */
public class PasscodeActivity extends HostActivityBase
{
	// Bookkeeping used to decide whether the passcode screen should be shown.
	public static long  LastPauseTime    = 0L;
	public static long  LastCheckTime    = 0L;
	public static int   RetryCount       = 0;
	public static int   ActiveInstances  = 0;
	public static boolean PasscodeRequired = false;
	public static boolean locked         = false;
	public static java.lang.Class PendingActivityClass = null;

	// UI references resolved from passcode_screen.xml in onCreate().
	public ImageView  logoView;
	public View       changeCodeGroup;
	public View       enterCodeGroup;
	public TableLayout numButtonsTable;
	public TextView   infoLabel;
	public TextView   passcodeEdit;

	// Current screen state; entered digits are only checked in enterCodeState.
	public int currentState   = 1;
	public final int enterCodeState = 1;

	// Periodic watchdog that re-runs the passcode check.
	public final PasscodeWatchdog PasscodeWatchdog_ = new PasscodeWatchdog();

	/**
	 * Creates an instance of PasscodeActivity.
	 */
	public PasscodeActivity()
	{
		super();
	}

	/**
	 * Lifecycle: begin
	 */

	/** OnCreate.
	 * AKA initialization. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActiveInstances++;
		LastCheckTime = 0;

		this.setContentView(R.layout.passcode_screen);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			this.setSupportActionBar(toolbar);
		}

		this.getSupportActionBar().setDisplayShowCustomEnabled(false);
		this.getSupportActionBar().setTitle(R.string.TEXT__PasscodeScreen__Title);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Resolve UI references now that the content view is in place.
		changeCodeGroup  = findViewById(R.id.PasscodeScreen__ChangeCreateCode_Group);
		enterCodeGroup   = findViewById(R.id.PasscodeScreen__EnterCode_Group);
		numButtonsTable  = (TableLayout) findViewById(R.id.PasscodeScreen__EnterCode_Group__NumButtonsTable);
		infoLabel        = (TextView) findViewById(R.id.PasscodeScreen__EnterCode_Group__InfoLabel);
		passcodeEdit     = (TextView) findViewById(R.id.PasscodeScreen__EnterCode_Group_Passcode_Edit);
		TextView passcodeLabel = (TextView) findViewById(R.id.PasscodeScreen__EnterCode_Group_Passcode_Label);
		logoView         = (ImageView) findViewById(R.id.PasscodeScreen__Logo);

		((TextView)infoLabel).setMovementMethod(LinkMovementMethod.getInstance());

		// Decide whether to show the passcode screen or dismiss ourselves.
		checkPasscodeActivity(this);
	}

	/** OnPrepareOptionsMenu. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				{
					// Do nothing
				}
				break;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** OnDestroy. */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (ActiveInstances > 0)
			ActiveInstances--;
		PasscodeWatchdog_.objectValue = null;
		// Reset the task state and refresh the sign-in screen on the UI thread.
		ActivityNavigator.instance.post(new PasscodeRelaunchTask());
	}

	/** onKeyDown.
	 * Swallows the back key. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back key is disabled
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** OnPause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		PasscodeWatchdog_.objectValue = null;
	}

	/**
	 * onResume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		checkPasscodeActivity(this);
		
		try 
		{
			// If another PasscodeActivity lies below the top of the
			// navigator stack, finish this one.
			{
				boolean foundPrevious = false;
				for (int i=0; i < (ActivityNavigator.instance.activities.size()-1); i++)
				{
					if (ActivityNavigator.instance.activities.elementAt(i) instanceof PasscodeActivity)
					{
						foundPrevious = true;
					}
				}
				if (foundPrevious)
				{
					try
					{
						this.finish();
					}
					catch (Throwable ex1)
					{
						ErrorLogger.error("Trillian/UI", "::GetInstance: exception: " + ex1.toString());
					}
					ActivityNavigator.instance.post(
						new Runnable() {
							@Override
							public void run()
							{
								try
								{
									PasscodeActivity.this.finish();
								}
								catch (Throwable ex1)
								{
									ErrorLogger.log(ex1, new StringBuilder("::onResume: exception: "), "Trillian/UI");
								}
							}
						});
				}
			}
		} 
		catch (Throwable ex1) 
		{
			ErrorLogger.log(ex1, new StringBuilder("::onResume: exception: "), "Trillian/UI");;
		}
	}

	/**
	 * Lifecycle: end
	 */

	/**
	 * Checks the entered digits against the stored passcode.
	 */
	public static void checkEnteredPasscode(PasscodeActivity instance)
	{
		try
		{
			// Compare what we have on the dial with the stored passcode.
			// On match, record the new activity timestamp, clear the
			// "required" flag, and finish ourselves.
			String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
			String hashedPasscode = PasscodeScreen.getStoredPasscode(accountName);
			if (instance.currentState == instance.enterCodeState)
			{
				if (StringUtils.matchesPasscode(hashedPasscode, instance.passcodeEdit.getText().toString()))
				{
					locked = false;
					PasscodeRequired = false;
					long val = System.currentTimeMillis();
					androidx.preference.PreferenceManager.getDefaultSharedPreferences(TrillianApplication.getAppContext()).edit().putLong("timestamp.last_activity_interaction", val).apply();
					instance.finish();
					{
						instance.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
			}
		}
		catch (Throwable ex1)
		{
			ErrorLogger.log(ex1, new StringBuilder("::CheckEnteredPasscode: exception: "), "Trillian/UI");
		}
	}

	/**
	 * Runs the passcode check for the current activity on the UI thread.
	 */
	public static void requestPasscodeCheck()
	{
		if (StringUtils.isOnMainThread())
		{
			// Already on UI thread - execute immediately.
			checkPasscodeActivity(ActivityNavigator.instance.current());
		}
		else
		{
			// Post to UI thread.
			ActivityNavigator.instance.post(new Runnable() {
				@Override
				public void run()
				{
					checkPasscodeActivity(ActivityNavigator.instance.current());
				}
			});
		}
	}

	/**
	 * Shows the passcode screen when a lock is required, or dismisses it
	 * when it is not.
	 */
	public static void checkPasscodeActivity(final Activity a)
	{
		try
		{
			if (!isLockRequired())
			{
				// No lock needed: close a passcode screen that is still showing.
				locked = false;
				RetryCount = 0;
				if ((a != null) && a.getClass().equals(PasscodeActivity.class))
				{
					try
					{
						a.finish();
					}
					catch (Throwable ex1)
					{
						ErrorLogger.error("Trillian/UI", "::GetInstance: exception: " + ex1.toString());
					}
					ActivityNavigator.instance.post(
						new Runnable() {
							@Override
							public void run()
							{
								try
								{
									a.finish();
								}
								catch (Throwable ex2)
								{
									ErrorLogger.log(ex2, new StringBuilder("::CheckPasscodeActivity: exception: "), "Trillian/UI");
								}
							}
						});
				}
			}
			// Debounce rapid re-entry while the passcode screen is already up or just launched.
			else if (((a != null) && a.getClass().equals(PasscodeActivity.class)) || (ActiveInstances > 0) || (System.currentTimeMillis()-LastCheckTime < 1500))
			{
				if ((a != null) && a.getClass().equals(PasscodeActivity.class))
				{
					// Already on the passcode screen: set up its UI.
					((PasscodeActivity) a).initializeUI();
				}
			}
			else
			{
				final Activity fa = ((a != null) ? a : ActivityNavigator.instance.current());

				if (fa instanceof TrillianActivity)
				{
					// Immediately cover whatever the user could see beneath us
					// with a plain view so nothing sensitive leaks during the
					// transition.
					raisePrivacyCover((HostActivityBase) fa);
				}

				// If the app is not yet in the foreground, retry this check
				// up to 16 times at 200ms intervals.
				if ((PasscodeRequired == true) && !TrillianActivity.isInForeground())
				{
					if (RetryCount < 16)
					{
						RetryCount++;

						ActivityNavigator.instance.postDelayed(
							new Runnable() {
								public void run()
								{
									requestPasscodeCheck();
								}
							},
							200);
						return;
					}
				}
				else
				{
					RetryCount = 0;

					// From here on it's safe to show the passcode screen.
					// Debug trace of the state that led to showing it.
					long spTimestamp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(TrillianApplication.getAppContext()).getLong("timestamp.last_activity_interaction", 0);
					long spAge       = System.currentTimeMillis() - spTimestamp;
					// Is a passcode configured at all? - produces passcodeSet=.
					String acctNameDbg = TrillianAPI.GetInstance().GetAstraAccountName();
					String hashDbg     = PasscodeScreen.getStoredPasscode(acctNameDbg);
					String passcodeSet = (StringUtils.isEmpty(hashDbg) ? "NO" : "YES");
					ErrorLogger.debug("Trillian/UI", "PasscodeActivity::SHOWING PASSCODE SCREEN"
							+ " spAge=" + spAge + "ms"
							+ " spTimestamp=" + spTimestamp
							+ " passcodeSet=" + passcodeSet
							+ " flag=" + locked
							+ " lastPause=" + LastPauseTime
							+ " pauseAge=" + (System.currentTimeMillis() - LastPauseTime) + "ms"
							+ " activity=" + (a != null ? a.getClass().getSimpleName() : "null")
							+ " caller=" + new Throwable().getStackTrace()[1]);

					LastCheckTime = System.currentTimeMillis();

					ActivityNavigator.launch(PasscodeActivity.class, false,
						            new ActivityNavigator.IntentConfigurer() {
						                @Override
						                public void configure(Intent i) {
						                	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						                }
						            });
				}
			} 
		} 
		catch (Throwable ex1) 
		{
			ErrorLogger.log(ex1, new StringBuilder("::CheckPasscodeActivity: exception: "), "Trillian/UI");
		}
	}

	/**
	 * Hook to be used by all passcode-needy activities to notify 
	 * PasscodeActivity regarding active state. Called from the
	 * activities' onResume.
	 */
	public static void onActivityResumed(HostActivityBase activity)
	{
		// If the state isn't initialized, load it from persistent storage first.
		if (LastPauseTime <= 0)
		{
			LastPauseTime    = androidx.preference.PreferenceManager.getDefaultSharedPreferences(TrillianApplication.getAppContext()).getLong("timestamp.last_activity_interaction", 0);
			long spAge       = System.currentTimeMillis() - LastPauseTime;
			if (spAge >= (5 * 60 * 1000))
			{
				PasscodeRequired = true;
			}
		}

		if (!PasscodeRequired)
		{
			if (ActivityNavigator.instance.current() != null)
			{
				LastPauseTime = System.currentTimeMillis();
			}
		}

		// If a different activity was designated as the pending resume
		// target, skip the passcode flow for this resume event.
		if (PendingActivityClass != null)
		{
			if (!PendingActivityClass.equals(activity.getClass()))
			{
				return;
			}
		}
		PendingActivityClass = null;

		// Elapsed wall-clock time since the last pause. Lock after 5
		// minutes or more; otherwise record this interaction unless a
		// lock is already pending.
		long since = System.currentTimeMillis() - LastPauseTime;
		boolean lastLockState = locked;
		if ((since >= (5 * 60 * 1000)))
		{
			locked = true;
		}
		else if ((since < (5 * 60 * 1000)) && (!lastLockState) && (!PasscodeRequired))
		{
			long val = System.currentTimeMillis();
			androidx.preference.PreferenceManager.getDefaultSharedPreferences(TrillianApplication.getAppContext()).edit().putLong("timestamp.last_activity_interaction", val).apply();
		}

		if (locked)
		{
			String fgName = (ActivityNavigator.instance.current() != null) ? ActivityNavigator.instance.current().getClass().getSimpleName() : "null";
			ErrorLogger.debug("Trillian/UI", "PasscodeActivity::onResume: FLAG IS TRUE" + " elapsed=" + since + "ms" + " flagBefore=" + lastLockState + " lastPause=" + LastPauseTime + " fg=" + fgName + " activity=" + activity.getClass().getSimpleName());
		}

		checkPasscodeActivity(activity);
	}

	/**
	 * Covers the current window contents with an opaque placeholder
	 * so that nothing the user might recognise remains visible while
	 * the PasscodeActivity transitions in. Calling it again re-shows
	 * the existing cover.
	 */
	public static void raisePrivacyCover(HostActivityBase a)
	{
		try
		{
			final ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
			View cover = decor.findViewById(R.id.privacy_cover);
			if (cover == null)
			{
				cover = new View(a);
				cover.setId(R.id.privacy_cover);
				cover.setClickable(true);
				cover.setFocusable(true);
				cover.setFocusableInTouchMode(true);
				int coverColor;
				try
				{
					TypedValue tv = new TypedValue();
					a.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true);
					if ((tv.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (tv.type <= TypedValue.TYPE_LAST_COLOR_INT))
					{
						coverColor = tv.data;
					}
					else
					{
						coverColor = a.getColor(tv.resourceId);
					}
				}
				catch (Throwable ex2)
				{
					coverColor = DisplayUtils.instance().isNightMode() ? Color.BLACK : Color.WHITE;
				}
				cover.setBackgroundColor(coverColor);
				decor.addView(cover, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			}
			cover.setVisibility(View.VISIBLE);
			cover.bringToFront();
			StringUtils.relayoutView(decor);
		}
		catch (Throwable ex1)
		{
			ErrorLogger.log(ex1, new StringBuilder("::RaisePrivacyCover: exception: "), "Trillian/UI");
		}
	}

	/**
	 * Returns whether passcode protection is enabled and the current
	 * network is not on the whitelist.
	 */
	public static boolean isPasscodeEnforcedOnNetwork()
	{
		try 
		{
			// Not logged in: passcode protection is not in use.
			if (TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				// If passcode protection not enabled, we can exit early.
				if (!AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.authentication.pincode") ||
						(AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.authentication.pincode") == 0))
				{
					return false;
				}

				// Otherwise, determine if network whitelist is specified.
				// This parameter is a list of network addresses.
				if (AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.authentication.pincode.network_whitelist"))
				{
					Vector<String> ipList = AstraAccountsStorage.getInstance().getCurrentAccount().getSettingList("trillian.authentication.pincode.network_whitelist");
					if (ipList != null)
					{
						for (String ipTemp : ipList)
						{
							if (StringUtils.ipMatches(TrillianAPI.GetInstance().GetLocalIpFromOctopusHeader(), ipTemp))
							{
								return false;
							}
						}
					}
				}
			}
			else
			{
				return false;
			}
		} 
		catch (Throwable ex1) 
		{
			ErrorLogger.log(ex1, new StringBuilder("::UsePasscodeStuff: exception: "), "Trillian/UI");;
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the PasscodeActivity should be locked.
	 */
	public static boolean isLockRequired()
	{
		boolean requiredFlag = false;
		try
		{
			if (isPasscodeEnforcedOnNetwork())
			{
				// If a passcode is set, we show the screen if more than 5 minutes have elapsed since the last activity interaction, or if a passcode is already required.
				String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
				String hashedPasscode = PasscodeScreen.getStoredPasscode(accountName);
				if (!StringUtils.isEmpty(hashedPasscode))
				{
					long spTimestamp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(TrillianApplication.getAppContext()).getLong("timestamp.last_activity_interaction", 0);
					long spAge       = System.currentTimeMillis() - spTimestamp;
					long spThreshold = 5 * 60 * 1000;
					requiredFlag = (PasscodeRequired || (spAge > spThreshold));
				}
			}
		}
		catch (Throwable ex1)
		{
		}
		return requiredFlag;
	}

	/**
	 * Initializes UI
	 */
	public final void initializeUI()
	{
		try
		{
			currentState = enterCodeState;

			// Hide toolbar_group if it's visible
			View toolbarGroup = (View) findViewById(R.id.toolbar_group);
			toolbarGroup.setVisibility(View.GONE);
			changeCodeGroup.setVisibility(View.GONE);
			enterCodeGroup.setVisibility(View.VISIBLE);

			try
			{
				// Lock orientation to portrait on phones.
				if (!(TrillianApplication.instance.getResources().getBoolean(R.bool.is_tab)))
				{
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
			catch (Throwable ex1)
			{
				ErrorLogger.error("Trillian/UI", "::onClick: exception: " + ex1.toString());
			}

			Point size = new Point();
			try
			{
				getWindowManager().getDefaultDisplay().getSize(size);
			}
			catch (Throwable ex)
			{
				ErrorLogger.error("Trillian/UI", "::onClick: exception: " + ex.toString());
			}
			
			if (size.x <= 0)
			{
				try
				{
		            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

					wm.getDefaultDisplay().getSize(size);
				}
				catch (Throwable ex)
				{
					ErrorLogger.error("Trillian/UI", "::Point: exception: " + ex.toString());
				}
			}

			int minimalScreenDimension = Math.min(size.x, size.y);
			
			float scaleFactor = minimalScreenDimension / 1080.0f;
			scaleFactor = Math.min(scaleFactor, 1.5f);
			
			if (scaleFactor <= 0)
			{
				scaleFactor = 0.5f;
			}
			
			int buttonMarginDelta = (int)((getResources().getDisplayMetrics().density * 8.0f) * scaleFactor);
			
			// Layout buttons
			for (int r=0; r < 4; r++)
			{
				ViewGroup tr = (ViewGroup) numButtonsTable.getChildAt(r);
				for (int c=0; c < 3; c++)
				{
					Button button = (Button) tr.getChildAt(c);
					{
						int w = (int)(DisplayUtils.instance().dimen(R.dimen.PasscodeScreen_NumButton_WidthHeight) * scaleFactor);
						int h = w;
						android.view.ViewGroup.LayoutParams params = button.getLayoutParams();
						params.width = w;
						params.height = h;
					    if (params instanceof android.view.ViewGroup.MarginLayoutParams) 
					    {
					        ((android.view.ViewGroup.MarginLayoutParams) params).setMargins(
					                buttonMarginDelta,
					                buttonMarginDelta,
					                buttonMarginDelta,
					                buttonMarginDelta);
					    }
						button.setLayoutParams(params);

						if (button instanceof MaterialButton)
						{
							// Make rounded
							MaterialButton impl = (MaterialButton) button;
							impl.setInsetTop(0);
							impl.setInsetBottom(0);
							ShapeAppearanceModel.Builder b = impl.getShapeAppearanceModel().toBuilder();
							CornerTreatment corner = new RoundedCornerTreatment();
							b.setTopLeftCorner(corner);
							b.setTopRightCorner(corner);
							b.setBottomRightCorner(corner);
							b.setBottomLeftCorner(corner);
							b.setAllCornerSizes(w / 2.0f);							
							impl.setShapeAppearanceModel(b.build());
						}						
					}						

					{
						float textSize = DisplayUtils.instance().dimen(R.dimen.PasscodeScreen_NumButton_Font_Size) * scaleFactor;
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					}

					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int id = Integer.parseInt((String) v.getTag());
							if (id == -1)
							{
								if (passcodeEdit.getText().length() > 0)
								{
									passcodeEdit.setText(passcodeEdit.getText().subSequence(0, passcodeEdit.getText().length() - 1));
								}
								PasscodeActivity.checkEnteredPasscode(PasscodeActivity.this);
							}
							else if ((id >= 0) && (id <= 9))
							{
								passcodeEdit.setText(passcodeEdit.getText().toString() + (new Integer(id)).toString());
								PasscodeActivity.checkEnteredPasscode(PasscodeActivity.this);
							}
						};									
					});
				}
			}
			numButtonsTable.requestLayout();			

			// Apply night mode for logo.
			if (DisplayUtils.instance().isNightMode())
			{
				Drawable icon     = logoView.getDrawable();
				logoView.setImageDrawable(ColorTintUtils.tintDrawable(icon, ColorTintUtils.createSolidTintList(Color.WHITE)));				
			}
			else
			{
				Drawable icon     = logoView.getDrawable();
				logoView.setImageDrawable(ColorTintUtils.tintDrawable(icon, ColorTintUtils.createSolidTintList(DisplayUtils.instance().accentColor())));				
			}

			// Setup clickable "Forgot passcode" link.
			infoLabel.setText(DisplayUtils.instance().text(R.string.TEXT__PasscodeScreen__Button__ForgotPasscode), TextView.BufferType.SPANNABLE);
			((Spannable) infoLabel.getText()).setSpan(new ColorTintUtils.NoSelectionClickableSpan((Spannable) infoLabel.getText())
			{
				@Override
				public void onClick(View view)
				{
					// Cancel all work
					if (TrillianAPI.GetInstance().IsAstraLoggedIn())
					{
						// Disable the button
						infoLabel.setEnabled(false);

						String currentAccount = TrillianAPI.GetInstance().GetAstraAccountName();

						// Log it out: drop the current session.
						AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().getCurrentAccount();
						if (account != null)
						{
							account.setToken(null);
							account.setTokenSecret(null);
							AstraAccountsStorage.getInstance().save();
						}
						if (currentAccount != null)
						{
							WorkDispatcher.instance().post(new CancelAccountTask(currentAccount, 2));
						}
						if (currentAccount != null)
						{
							AstraAccountsStorage manager = AstraAccountsStorage.getInstance();
							synchronized (manager)
							{
								AstraAccountsStorage.AstraAccount stored = manager.getAccount(currentAccount);
								if (stored != null)
								{
									stored.setAutoConnect(false);
								}
								// If the current account is the "active login" one, clear this.
								if (currentAccount.equals(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LOGGED_IN_ACCOUNT")))
								{
									GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_LOGGED_IN_ACCOUNT", null, false);
								}
								try
								{
									BacklogState backlog = TrillianAPI.GetInstance().GetNetworkCommunicator().backlog;
									backlog.startTime = 0L;
									backlog.lastUpdateTime = 0L;
									backlog.itemCount = 0L;
									backlog.currentItem = null;
									backlog.nextItem = null;
								}
								catch (Throwable ex2)
								{
								}
								ErrorLogger.debug("Trillian/App",
										"DB: cancelPendingWork \u2014 backlog short-circuited, epoch now "
										+ WorkDispatcher.instance().workEpoch.incrementAndGet());
								// Clear the stored passcode for the current account
								PasscodeScreen.clearPasscode();
							}
						}

						TrillianAPI.GetInstance().CancelAstraLogin();
					}															
				}
			}, 0, infoLabel.getText().length(), 0);

			invalidateOptionsMenu();
		}
		catch (Throwable ex1)
		{
			ErrorLogger.log(ex1, new StringBuilder("::InitializeUI: exception: "), "Trillian/UI");
		}
	}
};
