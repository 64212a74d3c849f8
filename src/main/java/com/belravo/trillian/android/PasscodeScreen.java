/*
 * Puts a passcode lock in front of the app and lets the user create a passcode when the account
 * has none. Static state records a reference time, whether a lock is due and which screen a resume
 * must wait for; handleActivityResume, recordBackgroundTime and enforcePasscodeLock feed that
 * state into updateLockState, which opens this screen, refreshes it or finishes it. The last
 * successful unlock or save is persisted as a timestamp in the "privacy.passcode" preferences, and
 * the lock shows again once more than the timeout has passed since then. The screen switches
 * between create, change and unlock layouts in refreshPasscodeUi, and a correct entry or a valid
 * save finishes it.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import java.util.Vector;

public class PasscodeScreen extends BaseActivity {
   private EditText currentPinInput;
   private EditText newPinInput;
   private EditText confirmPinInput;
   private TextView forgotPinLink;
   private View setupContainer;
   private View keypadContainer;
   private TableLayout keypadTable;
   private TextView logoutLink;
   private TextView pinDisplay;
   private TextView titleText;
   private ImageView backspaceButton;
   /**
    * Repeating check bound to a screen through objectValue: every 100 ms, while that screen is not
    * finishing, it re-runs updateLockState when the screen is on top. Clearing objectValue in
    * onPause or onDestroy ends the cycle, because the call on a null target throws, the throw is
    * swallowed and nothing is reposted.
    */
   ArgRunnable lockCheckTask = new ArgRunnable(null) {
      public void run() {
         try {
            if (!((PasscodeScreen) this.objectValue).isDestroyedOrFinishing()) {
               if (ActivityQueue.getInstance().getTopActivity() == this.objectValue) {
                  PasscodeScreen.updateLockState((PasscodeScreen) this.objectValue);
               }

               if (!((PasscodeScreen) this.objectValue).isFinishing()) {
                  ActivityQueue.getInstance().postDelayed(100L, this);
               }
            }
         } catch (Throwable ignored) {
         }

      }
   };
   /**
    * Millisecond timestamp that handleActivityResume measures time away from. A value of 0 means
    * unset, and the persisted unlock time is loaded in its place.
    */
   private static long backgroundTimestamp = 0L;
   /**
    * Activity class a resume must match. While it is set, recordBackgroundTime records nothing and
    * handleActivityResume ignores resumes of any other class.
    */
   private static Class pendingReturnClass = null;
   /**
    * Set on resume once the timeout has passed, and cleared by a successful unlock, a save or
    * clearPasscode. While it is set, recordBackgroundTime and the short-absence path of
    * handleActivityResume leave the timestamps alone.
    */
   private static boolean lockRequired = false;
   /**
    * Lock timeout in milliseconds: 300000 is five minutes, and every assignment in this class
    * restores that same value.
    */
   private static long passcodeTimeoutMs = 300000L;
   /**
    * Holds one of the three mode values below. Modes are compared against these fields, not
    * against literals.
    */
   private int currentMode;
   private int createMode;
   private int unlockMode;
   private int changeMode;
   private final int extraState;

   /**
    * Modes are numbered create 0, unlock 1 and change 2. A new screen starts in unlock mode until
    * refreshPasscodeUi sees whether a passcode is stored.
    */
   public PasscodeScreen() {
      this.createMode = 0;
      this.unlockMode = 1;
      this.changeMode = 2;
      this.currentMode = this.unlockMode;
      this.extraState = 0;
   }

   /**
    * Acts only in unlock mode: when the keypad digits equal the stored passcode, the lock is
    * cleared and the current time is persisted, so the timeout counts from this unlock, and the
    * screen finishes. It runs after every keypad press, so a stored "1234" unlocks as soon as the
    * fourth digit is entered, with no confirm step.
    */
   private void verifyEnteredPin() {
      try {
         String storedPin = AstraAccountsStorage.getInstance().getCurrentAccount().getStoredValue("trillian.authentication.pincode.value");
         if (this.currentMode == this.unlockMode && StringUtils.equalsSafe(storedPin, this.pinDisplay.getText().toString())) {
            lockRequired = false;
            saveCurrentTimestamp();
            this.finish();
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Called on the main thread it runs at once. From any other thread it is posted through
    * ActivityQueue, and the top activity is read only when the posted task runs.
    */
   public static void enforcePasscodeLock() {
      if (StringUtils.isMainThread()) {
         updateLockState(ActivityQueue.getInstance().getTopActivity());
      } else {
         ActivityQueue.getInstance().post(new Runnable() {
            public void run() {
               PasscodeScreen.updateLockState(ActivityQueue.getInstance().getTopActivity());
            }
         });
      }

   }

   /**
    * Decides from the passcode setting and the persisted unlock time whether the lock belongs on
    * screen, and acts on the given activity, which callers pass as the top one or this screen.
    */
   private static void updateLockState(Activity activity) {
      try {
         boolean required = isPasscodeRequired();
         boolean showLock = false;
         if (required) {
            SharedPreferences prefs = TrillianApplication.getAppContext().getSharedPreferences("privacy.passcode", 0);
            // The lock is due only when strictly more than the timeout has passed: unlocked at t,
            // a check at t+300000 ms stays unlocked and one at t+300001 locks. A missing timestamp
            // reads as 0, which puts the elapsed time far past the timeout.
            showLock = System.currentTimeMillis() - prefs.getLong("lastSetTimerTimestamp", 0L) > passcodeTimeoutMs;
            // When a passcode is required but none is stored, the screen is shown anyway, so that
            // it opens in create mode.
            if (StringUtils.isNullOrEmpty(AstraAccountsStorage.getInstance().getCurrentAccount().getStoredValue("trillian.authentication.pincode.value"))) {
               showLock = true;
            }
         }

         if (required && showLock) {
            // Opens a new lock screen unless this screen or the short login screen is already the
            // given activity. If this screen is on top it only refreshes its layout; with the
            // short login screen on top nothing is done.
            if (showLock && (activity == null || !activity.getClass().equals(PasscodeScreen.class) && !activity.getClass().equals(ShortLoginScreen.class))) {
               ActivityQueue.showActivityDirect(PasscodeScreen.class, false, null);
            } else if (activity.getClass().equals(PasscodeScreen.class)) {
               ((PasscodeScreen) activity).refreshPasscodeUi();
            }
         } else if (activity != null && activity.getClass().equals(PasscodeScreen.class)) {
            // Reached when no lock is due and this screen is the given activity: it finishes at
            // once and once more from a posted task, and a failure of either call is ignored.
            try {
               activity.finish();
            } catch (Throwable ignored) {
            }

            ActivityQueue.getInstance().post(new Runnable() {
               public void run() {
                  try {
                     activity.finish();
                  } catch (Throwable ignored) {
                  }

               }
            });
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Skipped while a return class is pending or a lock is already due, so in those cases the
    * earlier time is kept.
    */
   public static void recordBackgroundTime(Activity activity) {
      if (pendingReturnClass == null && !lockRequired) {
         backgroundTimestamp = System.currentTimeMillis();
      }

   }

   /**
    * Runs when an activity resumes: it works out how long the app was away, sets lockRequired when
    * that reaches the timeout, and then lets updateLockState act on the resumed activity.
    */
   public static void handleActivityResume(Activity activity) {
      if (backgroundTimestamp <= 0L) {
         SharedPreferences prefs = TrillianApplication.getAppContext().getSharedPreferences("privacy.passcode", 0);
         backgroundTimestamp = prefs.getLong("lastSetTimerTimestamp", 0L);
      }

      if (ActivityQueue.getInstance().getTopActivity() != null) {
         backgroundTimestamp = System.currentTimeMillis();
      }

      passcodeTimeoutMs = 300000L;
      // A pending return class blocks the check until an activity of exactly that class resumes;
      // that resume clears it and is then evaluated like any other.
      if (pendingReturnClass == null || activity != null && pendingReturnClass.equals(activity.getClass())) {
         pendingReturnClass = null;
         // With the five-minute timeout, an absence of 300000 ms or more sets lockRequired. An
         // absence of 299999 ms with no lock due persists the current time, which moves the
         // unlocked window forward to a full timeout from now.
         if (System.currentTimeMillis() - backgroundTimestamp >= passcodeTimeoutMs) {
            lockRequired = true;
         } else if (System.currentTimeMillis() - backgroundTimestamp < passcodeTimeoutMs && !lockRequired) {
            saveCurrentTimestamp();
         }

         updateLockState(activity);
      }

   }

   /**
    * Handles the Save menu item. In change mode the current-passcode field must match the stored
    * passcode, or a wrong-passcode dialog appears. In create and change modes the new passcode
    * needs at least four characters, so "123" is refused, and it must equal the confirmation. On
    * success the passcode is stored, the session is saved through BackgroundExecutor, the lock is
    * cleared, the time is persisted and the screen finishes; in unlock mode the method does
    * nothing.
    */
   private void savePasscode() {
      if (this.currentMode != this.changeMode || StringUtils.equalsSafe(AstraAccountsStorage.getInstance().getCurrentAccount().getStoredValue("trillian.authentication.pincode.value"), this.currentPinInput.getText().toString())) {
         if (this.currentMode == this.changeMode || this.currentMode == this.createMode) {
            if (this.newPinInput.getText().length() < 4) {
               ActivityQueue.showDialog(StringIds.passcodeTooShort);
               return;
            }

            if (!StringUtils.equalsSafe(this.newPinInput.getText().toString(), this.confirmPinInput.getText().toString())) {
               ActivityQueue.showDialog(StringIds.passcodesDoNotMatch);
               return;
            }
         }

         if (this.currentMode == this.changeMode || this.currentMode == this.createMode) {
            AstraAccountsStorage.getInstance().getCurrentAccount().putSetting("trillian.authentication.pincode.value", this.newPinInput.getText().toString());
            BackgroundExecutor.execute(new Runnable() {
               public void run() {
                  AstraAccountsStorage.getInstance().getCurrentAccount().saveSessionNow();
               }
            });
            lockRequired = false;
            saveCurrentTimestamp();
            this.finish();
         }
      } else {
         ActivityQueue.showDialog(StringIds.wrongPasscode);
      }

   }

   /**
    * Lays the screen out for its mode. With no stored passcode it forces create mode; otherwise
    * change mode keeps its form, and any other mode becomes the unlock keypad. An exception
    * anywhere stops the rest of the refresh without notice.
    */
   private final void refreshPasscodeUi() {
      try {
         String storedPin = AstraAccountsStorage.getInstance().getCurrentAccount().getStoredValue("trillian.authentication.pincode.value");
         if (StringUtils.isNullOrEmpty(storedPin)) {
            // The create layout is applied only when the screen is entering create mode, so
            // repeated refreshes from updateLockState do not reset the hints or move the focus.
            if (this.currentMode != this.createMode) {
               this.currentMode = this.createMode;
               this.setupContainer.setVisibility(View.VISIBLE);
               this.keypadContainer.setVisibility(View.GONE);
               this.currentPinInput.setVisibility(View.GONE);
               this.newPinInput.setVisibility(View.VISIBLE);
               this.confirmPinInput.setVisibility(View.VISIBLE);
               this.forgotPinLink.setVisibility(View.GONE);
               this.newPinInput.setHint(StringIds.newPasscodeHint);
               this.confirmPinInput.setHint(StringIds.confirmPasscodeHint);
               if (!this.newPinInput.hasFocus()) {
                  this.newPinInput.requestFocus();
               }
            }
         } else if (this.currentMode == this.changeMode) {
            this.setupContainer.setVisibility(View.VISIBLE);
            this.keypadContainer.setVisibility(View.GONE);
            this.currentPinInput.setVisibility(View.VISIBLE);
            this.newPinInput.setVisibility(View.VISIBLE);
            this.confirmPinInput.setVisibility(View.VISIBLE);
            this.forgotPinLink.setVisibility(View.VISIBLE);
            this.currentPinInput.setHint(StringIds.currentPasscodeHint);
            this.newPinInput.setHint(StringIds.newPasscodeHint);
            this.confirmPinInput.setHint(StringIds.confirmPasscodeHint);
            // The whole forgot-passcode text is made one clickable span. A click drops back to
            // unlock mode, rebuilds the layout and checks whatever the keypad display already
            // holds.
            this.forgotPinLink.setText(ThemeResources2.getInstance().getString2(StringIds.forgotPasscodeText), TextView.BufferType.SPANNABLE);
            ((Spannable) this.forgotPinLink.getText()).setSpan(new ColorTintUtils.NoSelectionClickableSpan((Spannable) this.forgotPinLink.getText()) {
               public void onClick(View view) {
                  PasscodeScreen.this.currentMode = PasscodeScreen.this.unlockMode;
                  PasscodeScreen.this.refreshPasscodeUi();
                  PasscodeScreen.this.verifyEnteredPin();
               }
            }, 0, this.forgotPinLink.getText().length(), 0);
            if (!this.currentPinInput.hasFocus()) {
               this.currentPinInput.requestFocus();
            }
         } else {
            this.currentMode = this.unlockMode;
            this.findViewById(ResourceIds2.setupOnlyView).setVisibility(View.GONE);
            this.setupContainer.setVisibility(View.GONE);
            this.keypadContainer.setVisibility(View.VISIBLE);

            try {
               // Unless the allowRotation resource is true, a fixed requested orientation is set
               // for the keypad; a failed lookup leaves the orientation unchanged.
               if (!TrillianApplication.getAppContext().getResources().getBoolean(BoolRes.allowRotation)) {
                  this.setRequestedOrientation(7);
               }
            } catch (Throwable ignored) {
            }

            Point screenSize = new Point();

            try {
               this.getWindowManager().getDefaultDisplay().getSize(screenSize);
            } catch (Throwable ignored) {
            }

            // If the activity's window manager reports no width, the system window service is
            // asked as a second source.
            if (screenSize.x <= 0) {
               try {
                  ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
               } catch (Throwable ignored) {
               }
            }

            // Scale keypad buttons relative to a 1080px reference width
            float scale = Math.min(screenSize.x, screenSize.y) / 1080.0F;
            // Worked values: a shorter side of 720 px gives about 0.67, 1080 gives 1.0, and 2160
            // gives 2.0, which this cap cuts to 1.5. When both display lookups fail and the size
            // stays 0, the scale falls back to 0.5.
            scale = Math.min(scale, 1.5F);
            if (scale <= 0.0F) {
               scale = 0.5F;
            }

            // The keypad table is read as 4 rows of 3 buttons. Each button's tag is parsed as an
            // integer: -1 deletes the last digit, 0 to 9 append that digit, and other numbers are
            // ignored. Every accepted press re-runs verifyEnteredPin.
            for (int buttonId = 0; buttonId < 4; ++buttonId) {
               ViewGroup buttonButton = (ViewGroup) this.keypadTable.getChildAt(buttonId);

               for (int buttonId2 = 0; buttonId2 < 3; ++buttonId2) {
                  Button buttonId3 = (Button) buttonButton.getChildAt(buttonId2);
                  ViewGroup.LayoutParams buttonParams = buttonId3.getLayoutParams();
                  // Width and height come from the same dimension, so the buttons stay square: a
                  // 200 px dimension at scale 0.75 gives 150 by 150 px after the int cast.
                  buttonParams.width = (int) (ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.keypadButtonSize) * scale);
                  buttonParams.height = (int) (ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.keypadButtonSize) * scale);
                  buttonId3.setLayoutParams(buttonParams);
                  float buttonFontSize = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.keypadButtonTextSize);
                  buttonId3.setTextSize(0, buttonFontSize * scale);
                  buttonId3.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View view) {
                        int digit = Integer.parseInt((String) view.getTag());
                        TextView display;
                        if (digit == -1) {
                           display = PasscodeScreen.this.pinDisplay;
                           if (display.getText().length() > 0) {
                              display.setText(display.getText().subSequence(0, display.getText().length() - 1));
                           }

                           PasscodeScreen.this.verifyEnteredPin();
                        } else if (digit >= 0 && digit <= 9) {
                           display = PasscodeScreen.this.pinDisplay;
                           display.setText(display.getText().toString() + String.valueOf(digit));
                           PasscodeScreen.this.verifyEnteredPin();
                        }

                     }
                  });
               }
            }

            this.keypadTable.requestLayout();
            if (ThemeResources2.getInstance().isDarkTheme()) {
               this.backspaceButton.setImageDrawable(ColorTintUtils.tintDrawable(this.backspaceButton.getDrawable(), ColorTintUtils.createSolidTintList(Color.WHITE)));
            } else {
               this.backspaceButton.setImageDrawable(ColorTintUtils.tintDrawable(this.backspaceButton.getDrawable(), ColorTintUtils.createSolidTintList(ThemeResources2.getInstance().getAccentColor())));
            }

            // The logout text is one clickable span. When an account is logged in, a click
            // disables the link and clears the saved password and the passcode. It then saves all
            // accounts, or only account 0 when storage is not initialized, through
            // BackgroundExecutor, and logs off.
            this.logoutLink.setText(ThemeResources2.getInstance().getString2(StringIds.logoutText), TextView.BufferType.SPANNABLE);
            ((Spannable) this.logoutLink.getText()).setSpan(new ColorTintUtils.NoSelectionClickableSpan((Spannable) this.logoutLink.getText()) {
               public void onClick(View view) {
                  if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                     PasscodeScreen.this.logoutLink.setEnabled(false);
                     TrillianAPI.GetInstance().GetCurrentAstraAccount().setPassword("");
                     AstraAccountsStorage.getInstance().getCurrentAccount().putSetting("trillian.authentication.pincode.value", null);
                     BackgroundExecutor.execute(new Runnable() {
                        public void run() {
                           if (AstraAccountsStorage.isInitialized()) {
                              AstraAccountsStorage.getInstance().saveAll();
                           } else {
                              AstraAccountsStorage.getInstance().saveAccount(0);
                           }

                        }
                     });
                     TrillianAPI.GetInstance().AstraLogoff();
                     TrillianAPI.GetInstance().AstraLogoff();
                  }

               }
            }, 0, this.logoutLink.getText().length(), 0);
         }

         // Invalidating the menu makes onPrepareOptionsMenu run again, so the Save item appears
         // only in create and change modes.
         this.supportInvalidateOptionsMenu();
      } catch (Throwable ignored) {
      }

   }

   /**
    * Stores a passcode changed in the settings dialog: PasscodeChangeCallback checks the old and new
    * codes and posts the change on the event bus; the account keeps it as the create and change
    * modes of this screen do.
    */
   public static final class PasscodeChangeStore {
      @org.greenrobot.eventbus.Subscribe
      public void onPasscodeChanged(events.PasscodeChangedEvent event) {
         final AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().findAccount(event.accountIdentityId);
         // An event whose account id matches no stored account is dropped without storing
         // anything.
         if (account == null) {
            return;
         }
         account.putSetting("trillian.authentication.pincode.value", event.passcode);
         BackgroundExecutor.execute(new Runnable() {
            public void run() {
               account.saveSessionNow();
            }
         });
      }
   }

   static {
      // getStoredPasscode loads this class before PasscodeChangeCallback posts a change.
      EventDispatcher.getDefault().register(new PasscodeChangeStore());
   }

   /** The passcode stored for the named account, or null when none is set. */
   public static String getStoredPasscode(String accountName) {
      AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().findAccount(accountName);
      return account != null ? account.getStoredValue("trillian.authentication.pincode.value") : null;
   }

   /**
    * Removes the passcode from the current account and resets the persisted unlock time to 0, so
    * if a passcode is required again, updateLockState finds the timeout exceeded. Account storage
    * is written through BackgroundExecutor.
    */
   public static void clearPasscode() {
      try {
         setLastLockTimestamp(0L);
         lockRequired = false;
         AstraAccountsStorage.getInstance().getCurrentAccount().putSetting("trillian.authentication.pincode.value", null);
         BackgroundExecutor.execute(new Runnable() {
            public void run() {
               if (AstraAccountsStorage.isInitialized()) {
                  AstraAccountsStorage.getInstance().saveAll();
               } else {
                  AstraAccountsStorage.getInstance().saveAccount(0);
               }

            }
         });
      } catch (Throwable ignored) {
      }

   }

   /**
    * commit writes synchronously, so the next read by updateLockState sees the new timestamp.
    */
   public static void setLastLockTimestamp(long timestamp) {
      SharedPreferences.Editor editor = TrillianApplication.getAppContext().getSharedPreferences("privacy.passcode", 0).edit();
      editor.putLong("lastSetTimerTimestamp", timestamp);
      editor.commit();
   }

   public static void saveCurrentTimestamp() {
      setLastLockTimestamp(System.currentTimeMillis());
   }

   public static void resetTimeout() {
      passcodeTimeoutMs = 300000L;
   }

   /**
    * Restores the standard timeout; it has the same effect as resetTimeout.
    */
   public static void SetLongTimeoutForPinRequest() {
      resetTimeout();
   }

   /**
    * Until an activity of this class resumes, handleActivityResume skips its check and
    * recordBackgroundTime keeps the earlier time.
    */
   public static void setReturnScreen(Class returnClass) {
      pendingReturnClass = returnClass;
   }

   /**
    * A passcode is required only for a logged-in account whose "trillian.authentication.pincode"
    * setting exists and is non-zero. It is not required when the local IP address matches any
    * entry of the network whitelist setting. Any exception makes the method return false.
    */
   public static boolean isPasscodeRequired() {
      try {
         if (!TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            return false;
         }

         if (AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.authentication.pincode") && AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.authentication.pincode") != 0) {
            if (AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.authentication.pincode.network_whitelist")) {
               Vector whitelist = AstraAccountsStorage.getInstance().getCurrentAccount().getSettingValues("trillian.authentication.pincode.network_whitelist");
               if (whitelist != null) {
                  for (AstraAccountsStorage.SettingEntry entry : (Vector<AstraAccountsStorage.SettingEntry>) whitelist) {
                     if (StringUtils.matchesNetwork(TrillianAPI.GetInstance().GetLocalIpFromOctopusHeader(), entry.value)) {
                        return false;
                     }
                  }
               }
            }

            return true;
         }

         return false;
      } catch (Throwable ignored) {
      }

      return false;
   }

   /**
    * Binds the views and makes both link texts clickable through LinkMovementMethod. It ends with
    * updateLockState, so the new screen either lays itself out or finishes when no lock is due.
    */
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(ResourceIds3.passcodeScreen);
      StringUtils.prepareActivity(this);
      ActivityBaseStuff.setupToolbar(this);
      this.getSupportActionBar().setHomeAsUpIndicator(17170445);
      this.getSupportActionBar().setTitle(StringIds.passcodeTitle);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      this.forgotPinLink = (TextView) this.findViewById(ResourceIds2.forgotPinLink);
      this.setupContainer = this.findViewById(ResourceIds2.setupContainer);
      this.keypadContainer = this.findViewById(ResourceIds2.keypadContainer);
      this.keypadTable = (TableLayout) this.findViewById(ResourceIds2.keypadTable);
      this.logoutLink = (TextView) this.findViewById(ResourceIds2.logoutLink);
      this.pinDisplay = (TextView) this.findViewById(ResourceIds2.pinDisplay);
      this.titleText = (TextView) this.findViewById(ResourceIds2.titleText);
      this.backspaceButton = (ImageView) this.findViewById(ResourceIds2.backspaceButton);
      this.forgotPinLink.setMovementMethod(LinkMovementMethod.getInstance());
      ColorTintUtils.applyLinkTint(this.forgotPinLink);
      this.logoutLink.setMovementMethod(LinkMovementMethod.getInstance());
      ColorTintUtils.applyLinkTint(this.logoutLink);
      this.currentPinInput = (EditText) this.findViewById(ResourceIds2.currentPinInput);
      this.newPinInput = (EditText) this.findViewById(ResourceIds2.newPinInput);
      this.confirmPinInput = (EditText) this.findViewById(ResourceIds2.confirmPinInput);
      // Each edit of the current-passcode field runs verifyEnteredPin, which acts only in unlock
      // mode.
      this.currentPinInput.addTextChangedListener(new TextWatcher() {
         public void afterTextChanged(Editable editable) {
            PasscodeScreen.this.verifyEnteredPin();
         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence text, int start, int before, int count) {
         }
      });
      updateLockState(this);
   }

   public void onDestroy() {
      super.onDestroy();
      this.lockCheckTask.objectValue = null;
      // Once this screen is gone, a posted task notifies the loading screen and the short login
      // screen. If the short login screen is then on top with a logged-in account and a ready
      // session, it moves on to the loading screen.
      ActivityQueue.getInstance().post(new Runnable() {
         public void run() {
            InitialAppLoadingScreen.onPasscodeDismissed();
            ShortLoginScreen.refreshLoginScreen();
            if (ActivityQueue.getInstance().getTopActivity() instanceof ShortLoginScreen && TrillianAPI.GetInstance().IsAstraLoggedIn() && TrillianAPI.GetInstance().IsSessionReady()) {
               ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);
            }

         }
      });
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The back key is consumed, so the lock cannot be dismissed by going back.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      switch (itemId) {
         // Item 0 is the Save entry that onPrepareOptionsMenu adds in create and change modes.
         case 0:
            this.savePasscode();
            return true;
         case 16908332:
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   protected void onPause() {
      super.onPause();
      this.lockCheckTask.objectValue = null;
   }

   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      if (this.currentMode == this.changeMode || this.currentMode == this.createMode) {
         MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, this.getResources().getText(StringIds.saveText)), MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }

      return true;
   }

   protected void onResume() {
      super.onResume();
      updateLockState(this);

      try {
         Vector activityStack = ActivityQueue.getInstance().getActivityStack();
         boolean duplicateFound = false;

         // Searches every stack entry except the last for another PasscodeScreen. If one exists,
         // this screen finishes at once and again from a posted task, leaving the other instance.
         for (int index = 0; index < activityStack.size() - 1; ++index) {
            if ((Activity) activityStack.elementAt(index) instanceof PasscodeScreen) {
               duplicateFound = true;
            }
         }

         if (duplicateFound) {
            try {
               this.finish();
            } catch (Throwable ignored) {
            }

            ActivityQueue.getInstance().post(new Runnable() {
               public void run() {
                  try {
                     PasscodeScreen.this.finish();
                  } catch (Throwable ignored) {
                  }

               }
            });
         }
      } catch (Throwable ignored) {
      }

   }
}
