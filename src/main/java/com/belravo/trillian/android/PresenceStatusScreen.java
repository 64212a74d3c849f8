/*
 * Lets the user pick a presence status, a short message with an optional single leading emoji, and
 * an expiry time, then sends them through TrillianAPI.SetStatus. launch may preload status,
 * message and expiry into static fields before the screen is shown. onResume measures an emoji,
 * sizes the emoji views, then calls bindState, which fills the inputs and rebuilds the status
 * spinner, the expiry spinner and, for business accounts, a list of stored messages. Tapping a
 * stored message copies its text, emoji and expiry into the form. The Save menu item calls
 * saveStatus and closes the screen; Home closes it without saving.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class PresenceStatusScreen extends BaseActivity {
  /**
   * The four override fields are static so launch can fill them before the activity exists.
   * bindState reads them on every resume and prefers them to the connection's current status; null
   * and -1 mean "not set", since bindState tests != null and >= 0.
   */
  private static String overrideStatus = null;
  private static String overrideMessage = null;
  private static long overrideRelativeMillis = -1;
  private static long overrideAbsoluteMillis = -1;

  private Spinner statusSpinner = null;
  private Spinner expirySpinner = null;
  private View messageContainer = null;
  private EditText messageInput = null;
  private View emojiButton = null;
  private EditText emojiInput = null;
  private View emojiPlaceholder = null;
  private View businessHeader = null;
  private RecyclerView messageList = null;
  private NestedScrollView scrollView = null;

  /**
   * Pixel size of one rendered emoji, measured in onResume and 0 until then. Business-message rows
   * copy it when their holders are created, so bindState has to run after the measurement.
   */
  private int emojiWidth = 0;
  private int emojiHeight = 0;

  private final int defaultValue = 0;

  /**
   * While true, the closed expiry spinner and saveStatus use each option's current and
   * duration/until values, which come from the existing expiry or a tapped business message.
   * Choosing from the drop-down sets it false, so the chosen option's own base values are used
   * instead.
   */
  private boolean relativeMode = true;
  /**
   * Set only once the expiry drop-down has built a row, so selection events fired before the user
   * ever opens the list leave relativeMode alone.
   */
  private boolean dropDownOpen = false;

  com.vanniktech.emoji.EmojiPopup emojiPopup = null;

  public PresenceStatusScreen() {
  }

  /**
   * Splits a leading emoji sequence from the rest of the text. A positive result from
   * EmojiSequences.findEnd is taken as the end index of a sequence starting at offset 0.
   */
  private static String[] splitFirstWord(String input) {
    int offset = 0;

    // end of the emoji sequence that makes up the first word.
    int emojiEnd = EmojiSequences.findEnd(input, offset);

    // Example: an emoji followed by " back soon" returns {emoji, "back soon"}; only one leading
    // space character is dropped, so two spaces would leave " back soon".
    if (emojiEnd > 0) {
      String first = input.substring(0, emojiEnd);

      String rest = input.substring(emojiEnd);

      if (rest.length() > 0 && Character.isSpaceChar(rest.charAt(0))) {
        rest = rest.substring(1);
      }

      return new String[] { first, rest };
    } else {
      // With no leading emoji a one-element array comes back; every caller tests length >= 2 to
      // tell the cases apart.
      return new String[] { input };
    }
  }

  /**
   * Stores the values in the static override fields before asking ActivityQueue to show the
   * screen, so the bindState that runs on resume sees them. A relativeMillis of 0 or more takes
   * precedence over absoluteMillis there.
   */
  public static void launch(String status, String statusMessage, long relativeMillis, long absoluteMillis) {
    overrideStatus = status;
    overrideMessage = statusMessage;
    overrideRelativeMillis = relativeMillis;
    overrideAbsoluteMillis = absoluteMillis;

    ActivityQueue.showActivity(PresenceStatusScreen.class);
  }

  static {
    // Runs when the class is initialised, so the emoji provider is installed before onCreate
    // builds the EmojiPopup and the emoji edit text.
    com.vanniktech.emoji.EmojiManager.install(new com.vanniktech.emoji.google.GoogleEmojiProvider());
  }

  /**
   * Gives the clock time a drop-down option would expire at, or null when there is none. A
   * positive absoluteMillis wins; otherwise the time is now plus relativeMillis.
   */
  private String formatAbsoluteTime(long relativeMillis, long absoluteMillis) {
    if (relativeMillis <= 0 && absoluteMillis <= 0) {
      return null;
    }

    long currentMillis = System.currentTimeMillis();
    long relativeAbsolute = relativeMillis + currentMillis;

    if (absoluteMillis <= 0) {
      absoluteMillis = relativeAbsolute;
    }

    Calendar targetDate = Calendar.getInstance();
    targetDate.setTimeInMillis(absoluteMillis);

    Calendar currentDate = Calendar.getInstance();
    currentDate.setTimeInMillis(currentMillis);

    // A target at or before the current instant, such as both arguments being 0 after the first
    // check, gives null, and the drop-down row then shows no time.
    if (absoluteMillis - currentMillis <= 0 || absoluteMillis <= 0) {
      return null;
    }

    // Same calendar day gives the short time alone; any other day gets an abbreviated weekday
    // prefix, e.g. "EEE, " plus the short time.
    if (currentDate.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR)
        && currentDate.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR)) {
      return DateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(absoluteMillis));
    }

    return (android.text.format.DateFormat.format("EEE, ", absoluteMillis).toString())
        + DateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(absoluteMillis));
  }

  /**
   * Like formatAbsoluteTime, but targets under an hour away are shown as a minute count from theme
   * strings. Example: relativeMillis 900000 (15 minutes) gives delta 900000, minutes 15 and the
   * minutesFormat string with "mm" replaced by "15".
   */
  private String formatExpiry(long relativeMillis, long absoluteMillis) {
    if (relativeMillis <= 0 && absoluteMillis <= 0) {
      return null;
    }

    long currentMillis = System.currentTimeMillis();
    long relativeAbsolute = relativeMillis + currentMillis;

    if (absoluteMillis <= 0) {
      absoluteMillis = relativeAbsolute;
    }

    Calendar targetDate = Calendar.getInstance();
    targetDate.setTimeInMillis(absoluteMillis);

    Calendar currentDate = Calendar.getInstance();
    currentDate.setTimeInMillis(currentMillis);

    long delta = absoluteMillis - currentMillis;

    if (delta <= 0 || absoluteMillis <= 0) {
      return null;
    }

    if (delta < 3600000) {
      // Integer division truncates, so 30 seconds gives 0 minutes, which is raised to 1 and shown
      // as the single-minute string.
      int minutes = (int) (delta / 60000);

      if (minutes < 1) {
        minutes = 1;
      }

      if (minutes == 1) {
        return ThemeResources2.getInstance().getString2(ResourceIds4.oneMinute);
      } else {
        return ThemeResources2.getInstance().getFormattedString(ResourceIds4.minutesFormat,
            new String[] { "mm", String.valueOf(minutes) });
      }
    }

    // Deltas from exactly 60 minutes to just under 61 minutes, e.g. 3630000 ms, show the "about
    // one hour" string; longer ones fall through to a clock time.
    if (delta < (3600000 + 60000)) {
      return ThemeResources2.getInstance().getString2(ResourceIds4.aboutOneHour);
    }

    if (currentDate.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR)
        && currentDate.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR)) {
      return DateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(absoluteMillis));
    }

    return (android.text.format.DateFormat.format("EEE, ", absoluteMillis).toString())
        + DateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(absoluteMillis));
  }

  /**
   * One stored status message for a business account, parsed by loadBusinessMessages.
   */
  public static class BusinessMessage {
    String emoji = null;

    String text = null;

    /**
     * seconds comes from a "seconds:N" token; hour and minute from "time:H:M", with hasTime
     * marking that such a token parsed.
     */
    long seconds = 0;
    int hour = 0;
    int minute = 0;
    boolean hasTime = false;

    /**
     * startMillis is the seconds value in milliseconds, a duration that is passed as the relative
     * argument of formatExpiry. endMillis is an absolute epoch time, set only from a time token
     * when no positive seconds value was given.
     */
    long startMillis = 0;
    long endMillis = 0;
  }

  /**
   * Returns null for non-business accounts or when the account has no "trillian.status.message"
   * settings. Otherwise it returns a possibly empty list of BusinessMessage, each built from one
   * setting entry's raw line.
   */
  public static ArrayList loadBusinessMessages() {
    if (TrillianAPI.GetInstance().IsBusinessAccount() == false) {
      return null;
    }

    long currentMillis = System.currentTimeMillis();

    Vector messageList = AstraAccountsStorage.getInstance().getCurrentAccount().getSettings("trillian.status.message");

    if (messageList == null || messageList.size() <= 0) {
      return null;
    }

    ArrayList businessMessages = new ArrayList();

    for (int i = 0; i < messageList.size(); i++) {
      BusinessMessage businessMessage = new BusinessMessage();

      try {
        AstraAccountsStorage.SettingEntry item = (AstraAccountsStorage.SettingEntry) messageList.elementAt(i);

        String rawLine = item.rawValue;

        // Splits on single whitespace characters, so consecutive spaces produce empty tokens.
        // These match neither "seconds:" nor "time:" and are ignored.
        String[] parts = rawLine.split("\\s");

        for (int k = 0; k < parts.length; k++) {
          parts[k] = StringUtils.normalize(parts[k]);
        }

        if (parts.length > 0) {
          // Only the first token becomes the message text. A leading emoji on it is moved into
          // emoji; an emoji-only token leaves empty text, and that entry is dropped further down.
          businessMessage.text = StringUtils.normalize(parts[0]);

          String[] split = splitFirstWord(businessMessage.text);

          if (split.length >= 2) {
            businessMessage.emoji = split[0];
            businessMessage.text = split[1];
          }
        }

        if (parts.length > 1) {
          for (int k = 1; k < parts.length; k++) {
            if (parts[k].startsWith("seconds:")) {
              businessMessage.seconds = Long.parseLong(parts[k].substring(8));
            } else if (parts[k].startsWith("time:")) {
              // Example: "time:17:30" gives "17:30", split into hour 17 and minute 30. A token
              // like "time:17" has one part and is ignored.
              String[] timeParts = parts[k].substring(5).split(":");
              if (timeParts.length >= 2) {
                businessMessage.hour = Integer.parseInt(timeParts[0]);
                businessMessage.minute = Integer.parseInt(timeParts[1]);

                businessMessage.hasTime = true;
              }
            }
          }

          // A positive seconds value takes precedence: endMillis stays 0 and the time token has no
          // effect.
          if (businessMessage.seconds > 0) {
            businessMessage.startMillis = (1000 * 1l * businessMessage.seconds);
          } else {
            if (businessMessage.hasTime) {
              Calendar calendar = Calendar.getInstance();
              calendar.setTimeInMillis(currentMillis);

              // Compares the current hour and minute with the target. At 18:00 a target of 17:30
              // has passed, so tomorrow at 17:30 is used; at 09:00 it is today at 17:30.
              // Calendar.set with these fields keeps the current seconds and milliseconds.
              if (calendar.get(Calendar.HOUR_OF_DAY) < businessMessage.hour
                  || (calendar.get(Calendar.HOUR_OF_DAY) == businessMessage.hour
                      && calendar.get(Calendar.MINUTE) < businessMessage.minute)) {
                // not yet reached that time today, so use today.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                    businessMessage.hour, businessMessage.minute);
              } else {
                // already passed that time today, so use one day from now.
                calendar.add(Calendar.DAY_OF_YEAR, 1);

                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                    businessMessage.hour, businessMessage.minute);
              }

              businessMessage.endMillis = calendar.getTimeInMillis();
            }
          }
        }

        // Entries with empty text are skipped. A parse failure such as a non-numeric "seconds:x"
        // throws inside the try, so the catch drops just that entry and the loop moves on.
        if (businessMessage.text != null && businessMessage.text.length() > 0) {
          // The comparator orders messages by text, ignoring case.
          StringUtils.SortedList.insert(businessMessages, new Comparator() {
            public int compareMessages(BusinessMessage lhs, BusinessMessage rhs) {
              return lhs.text.compareToIgnoreCase(rhs.text);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
              return compareMessages((BusinessMessage) lhs, (BusinessMessage) rhs);
            }
          }, businessMessage);
        }
      } catch (Throwable e) {
      }
    }

    return businessMessages;
  }

  /**
   * Builds the status from both spinners and both inputs and sends it; expires is an epoch
   * millisecond value sent as a string.
   */
  private void saveStatus() {
    ExpiryOption expiryOption = (ExpiryOption) expirySpinner.getSelectedItem();

    String status = ((StatusOption) statusSpinner.getSelectedItem()).name;

    long expires = 0;

    String adjust = emojiInput.getText().toString();
    // Joins emoji and text with one space, which is the form splitFirstWord takes apart in
    // bindState. An empty emoji input gives the text alone.
    String statusMessage = adjust + ((adjust.length() > 0) ? " " : "") + messageInput.getText().toString();

    // In relative mode a positive durationMillis (a tapped message's seconds) counts from now;
    // otherwise untilMillis, the existing or tapped absolute expiry, is used as is.
    if (relativeMode) {
      if (expiryOption.durationMillis <= 0) {
        expires = expiryOption.untilMillis;
      } else {
        expires = System.currentTimeMillis() + expiryOption.durationMillis;
      }
    } else {
      // After a drop-down choice the option's base values apply. Example: the 5-minute option
      // gives now + 300000, and "never expires" has both bases 0, so expires is 0.
      if (expiryOption.baseRelativeMillis <= 0) {
        expires = expiryOption.baseAbsoluteMillis;
      } else {
        expires = System.currentTimeMillis() + expiryOption.baseRelativeMillis;
      }
    }

    TrillianAPI.GetInstance().SetStatus(status, statusMessage, String.valueOf(expires));
  }

  /**
   * Rebuilds every input and adapter from the connection's current status, or from the launch
   * overrides. It runs on each resume, so edits not yet saved are replaced.
   */
  private void bindState() {
    String status = ConnectionManager.getInstance().getStatus().getState();
    String statusMessage = ConnectionManager.getInstance().getStatus().getStatusMessage();

    if (PresenceStatusScreen.overrideStatus != null) {
      status = PresenceStatusScreen.overrideStatus;
    }

    if (PresenceStatusScreen.overrideMessage != null) {
      statusMessage = PresenceStatusScreen.overrideMessage;
    }

    // Spreads a stored message such as emoji + " away" over the two inputs. Without a leading
    // emoji the emoji input is cleared and the whole message goes to the text input.
    String[] split = splitFirstWord(statusMessage);
    if (split.length >= 2) {
      emojiInput.setText(split[0]);
      messageInput.setText(split[1]);
    } else {
      emojiInput.setText("");
      messageInput.setText(statusMessage);
    }

    if (StringUtils.isSameValue(status, "invisible")) {
      messageContainer.setVisibility(View.GONE);
    } else {
      messageContainer.setVisibility(View.VISIBLE);
    }

    // Four options in a fixed order. name is the state string sent by saveStatus and compared with
    // the current state; label is the themed display text.
    final ArrayList statusOptions = new ArrayList();

    StatusOption statusOption = new StatusOption();
    statusOption.name = "online";
    statusOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.statusOnline);
    statusOptions.add(statusOption);

    statusOption = new StatusOption();
    statusOption.name = "away";
    statusOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.statusAway);
    statusOptions.add(statusOption);

    statusOption = new StatusOption();
    statusOption.name = "do not disturb";
    statusOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.statusDoNotDisturb);
    statusOptions.add(statusOption);

    statusOption = new StatusOption();
    statusOption.name = "invisible";
    statusOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.statusInvisible);
    statusOptions.add(statusOption);

    // The closed spinner and its drop-down share one row layout, which shows the label next to a
    // status icon.
    ArrayAdapter statusAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, statusOptions) {
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        StatusOption option = (StatusOption) getItem(position);

        View view = convertView;

        if (view == null) {
          view = getLayoutInflater().inflate(ResourceIds3.statusOptionItem, parent, false);
        }

        int padding = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.statusIconSize);

        TextView labelView = (TextView) view.findViewById(ResourceIds2.itemText);
        ContactListTreeHelper.StatusIcon statusIcon = (ContactListTreeHelper.StatusIcon) view
            .findViewById(ResourceIds2.itemStatusIcon);

        labelView.setText(option.label);
        statusIcon.setStatus(false, padding, option.name, false, false);
        statusIcon.setVisibility((option.name != null) ? View.VISIBLE : View.GONE);

        return view;
      }
    };

    statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    statusSpinner.setAdapter(statusAdapter);

    statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        StatusOption statusOption = (StatusOption) statusSpinner.getAdapter().getItem(position);

        // Choosing "away" with an empty message fills in the theme's default away text; choosing
        // anything else clears the message only while it is still that default text.
        if (StringUtils.isSameValue(statusOption.name, "away")
            && messageInput.getText().toString().length() <= 0) {
          messageInput.setText(ThemeResources2.getInstance().getDefaultStatus());
        } else if (StringUtils.isSameValue(statusOption.name, "away") == false
            && ThemeResources2.getInstance().isDefaultStatus(messageInput.getText().toString())) {
          messageInput.setText(null);
        }

        if (StringUtils.isSameValue(statusOption.name, "invisible")) {
          messageContainer.setVisibility(View.GONE);
        } else {
          messageContainer.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    // Selects the option whose name matches the current status. If none matches, the spinner keeps
    // its initial selection, the first option ("online").
    for (int i = 0; i < statusOptions.size(); i++) {
      StatusOption option = (StatusOption) statusOptions.get(i);
      if (StringUtils.isSameValue(option.name, status)) {
        statusSpinner.setSelection(i);
        break;
      }
    }

    long currentMillis = System.currentTimeMillis();
    long untilMillis = ConnectionManager.getInstance().getStatus().getTimestamp();

    // Expiry shown for the current status: the connection's timestamp, unless launch supplied a
    // relative override (added to now) or else an absolute one.
    if (PresenceStatusScreen.overrideRelativeMillis >= 0) {
      untilMillis = currentMillis + PresenceStatusScreen.overrideRelativeMillis;
    } else if (PresenceStatusScreen.overrideAbsoluteMillis >= 0) {
      untilMillis = PresenceStatusScreen.overrideAbsoluteMillis;
    }

    String headerRelativeTitle = ThemeResources2.getInstance().getString2(ResourceIds4.expiryTitle);
    String noDurationLabel = ThemeResources2.getInstance().getString2(ResourceIds4.neverExpires);
    // With a relative part of 0, formatExpiry formats untilMillis itself; it returns null when
    // that is 0 or already past, and the summary then reads "never expires".
    String headerAbsoluteTitle = formatExpiry(0, untilMillis);

    if (headerAbsoluteTitle == null) {
      headerAbsoluteTitle = noDurationLabel;
    }

    // Every option carries the same current title, current summary and untilMillis, so in relative
    // mode the closed spinner looks the same whichever option is selected.
    final ArrayList options = new ArrayList();

    ExpiryOption expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    expiryOption.baseRelativeMillis = 0;
    expiryOption.baseAbsoluteMillis = 0;
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.neverExpires);
    expiryOption.timeText = "";
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.label;
    options.add(expiryOption);

    expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    // 1000 * 60 * 5 = 300000 ms; the following options use 10, 15, 30 and 60 minutes the same way.
    expiryOption.baseRelativeMillis = 1000 * 60 * 5;
    expiryOption.baseAbsoluteMillis = 0;
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.fiveMinutes);
    expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.label;
    options.add(expiryOption);

    expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    expiryOption.baseRelativeMillis = 1000 * 60 * 10;
    expiryOption.baseAbsoluteMillis = 0;
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.tenMinutes);
    expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.label;
    options.add(expiryOption);

    expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    expiryOption.baseRelativeMillis = 1000 * 60 * 15;
    expiryOption.baseAbsoluteMillis = 0;
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.fifteenMinutes);
    expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.label;
    options.add(expiryOption);

    expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    expiryOption.baseRelativeMillis = 1000 * 60 * 30;
    expiryOption.baseAbsoluteMillis = 0;
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.thirtyMinutes);
    expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.label;
    options.add(expiryOption);

    expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    expiryOption.baseRelativeMillis = 1000 * 60 * 60;
    expiryOption.baseAbsoluteMillis = 0;
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.oneHour);
    expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.label;
    options.add(expiryOption);

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(currentMillis);

    // Offered only before 17:00, with the expiry set to 18:00 today. Example: at 16:59 it appears,
    // and at 17:00 it does not.
    if (calendar.get(Calendar.HOUR_OF_DAY) < (12 + 5)) {
      calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 12 + 6, 0);

      expiryOption = new ExpiryOption();
      expiryOption.untilMillis = untilMillis;
      expiryOption.durationMillis = 0;
      expiryOption.currentTitle = headerRelativeTitle;
      expiryOption.currentSummary = headerAbsoluteTitle;
      expiryOption.baseRelativeMillis = 0;
      expiryOption.baseAbsoluteMillis = calendar.getTimeInMillis();
      expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.thisEvening);
      expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
      expiryOption.selectedTitle = headerRelativeTitle;
      expiryOption.selectedSummary = expiryOption.timeText;
      options.add(expiryOption);
    }

    calendar.setTimeInMillis(currentMillis);

    // Offered on every day except Sunday, expiring at 08:00 the next day.
    if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
      calendar.add(Calendar.DAY_OF_YEAR, 1);

      calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 8, 0);

      expiryOption = new ExpiryOption();
      expiryOption.untilMillis = untilMillis;
      expiryOption.durationMillis = 0;
      expiryOption.currentTitle = headerRelativeTitle;
      expiryOption.currentSummary = headerAbsoluteTitle;
      expiryOption.baseRelativeMillis = 0;
      expiryOption.baseAbsoluteMillis = calendar.getTimeInMillis();
      expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.tomorrowMorning);
      expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
      expiryOption.selectedTitle = headerRelativeTitle;
      expiryOption.selectedSummary = expiryOption.timeText;
      options.add(expiryOption);
    }

    calendar.setTimeInMillis(currentMillis);

    // Moves one week ahead, then to Monday of that week as the Calendar's locale week defines it;
    // from a Wednesday that is the Monday five days later, at 08:00.
    calendar.add(Calendar.WEEK_OF_YEAR, 1);

    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 8, 0);

    expiryOption = new ExpiryOption();
    expiryOption.untilMillis = untilMillis;
    expiryOption.durationMillis = 0;
    expiryOption.currentTitle = headerRelativeTitle;
    expiryOption.currentSummary = headerAbsoluteTitle;
    expiryOption.baseRelativeMillis = 0;
    expiryOption.baseAbsoluteMillis = calendar.getTimeInMillis();
    expiryOption.label = ThemeResources2.getInstance().getString2(ResourceIds4.nextMonday);
    expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);
    expiryOption.selectedTitle = headerRelativeTitle;
    expiryOption.selectedSummary = expiryOption.timeText;
    options.add(expiryOption);

    ArrayAdapter expiryAdapter;
    expiryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options) {
      // Shared by both row kinds. Drop-down rows show the option's label and its expiry time; the
      // closed spinner shows the current values in relative mode and the option's selected values
      // otherwise.
      public View bindView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
        ExpiryOption expiryOption = (ExpiryOption) getItem(position);

        View view = convertView;

        if (view == null) {
          view = getLayoutInflater().inflate(ResourceIds3.expiryOptionItem, parent, false);
        }

        TextView titleView = (TextView) view.findViewById(ResourceIds2.expiryItemTitle);
        TextView summaryView = (TextView) view.findViewById(ResourceIds2.expiryItemSummary);

        summaryView.setTextColor(ThemeResources2.getInstance().getColor2(ColorIds.secondaryText));

        if (isDropDown) {
          titleView.setText(expiryOption.label);

          // Recomputed each time a drop-down row is built, so the relative options show a time
          // based on the current clock rather than the time bindState ran.
          expiryOption.timeText = formatAbsoluteTime(expiryOption.baseRelativeMillis, expiryOption.baseAbsoluteMillis);

          summaryView.setText(expiryOption.timeText);
        } else if (relativeMode) {
          titleView.setText(expiryOption.currentTitle);
          summaryView.setText(expiryOption.currentSummary);
        } else {
          titleView.setText(expiryOption.selectedTitle);
          summaryView.setText(expiryOption.selectedSummary);
        }

        return view;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        dropDownOpen = true;

        return bindView(position, convertView, parent, true);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, false);
      }
    };

    expiryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // Cleared before the adapter is attached, so a selection event the new adapter triggers does
    // not switch off relativeMode.
    dropDownOpen = false;

    expirySpinner.setAdapter(expiryAdapter);

    expirySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a selection made after the drop-down has been opened switches to the chosen
        // option's own values. notifyDataSetChanged redraws the closed spinner with its selected
        // title and summary.
        if (dropDownOpen) {
          relativeMode = false;

          expiryAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    if (TrillianAPI.GetInstance().IsBusinessAccount()) {
      final ArrayList messages = loadBusinessMessages();

      // The header and list appear only when there is at least one parsed message; a null result
      // and an empty list are handled alike.
      businessHeader.setVisibility((messages != null && messages.size() > 0) ? View.VISIBLE : View.GONE);
      messageList.setVisibility((messages != null && messages.size() > 0) ? View.VISIBLE : View.GONE);

      if (messages != null && messages.size() > 0) {
        RecyclerView.Adapter messageAdapter = new RecyclerView.Adapter() {
          @Override
          public int getItemCount() {
            return messages.size();
          }

          @Override
          public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MessageViewHolder holder = ((MessageViewHolder) viewHolder);

            // The bound position is kept on the holder so the click listener, created once per
            // holder, reads the record the row shows now.
            holder.position = position;

            BusinessMessage record = (BusinessMessage) messages.get(position);

            holder.emojiView.setText(record.emoji);

            // Exactly one of the two is visible: the emoji text when the record has one, otherwise
            // the placeholder icon.
            holder.emojiView.setVisibility((record.emoji != null && record.emoji.length() > 0) ? View.VISIBLE
                : View.INVISIBLE);
            holder.emojiIcon.setVisibility((record.emoji == null || record.emoji.length() <= 0) ? View.VISIBLE
                : View.INVISIBLE);

            holder.textView.setText(record.text);

            holder.timeView.setText(formatExpiry(record.startMillis, record.endMillis));

            // formatExpiry returns null when a message has no future expiry, and setting null on a
            // TextView leaves empty text, which is then replaced by the "never expires" string.
            if (holder.timeView.getText().length() <= 0) {
              holder.timeView.setText(ThemeResources2.getInstance().getString2(ResourceIds4.neverExpires));
            }
          }

          @Override
          public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(ResourceIds3.businessMessageItem, parent, false);

            final MessageViewHolder holder = new MessageViewHolder(view);

            holder.emojiView = (TextView) view.findViewById(ResourceIds2.messageEmoji);
            holder.emojiIcon = (ImageView) view.findViewById(ResourceIds2.messageEmojiIcon);
            holder.textView = (TextView) view.findViewById(ResourceIds2.itemText);
            holder.timeView = (TextView) view.findViewById(ResourceIds2.itemDetail);

            // Uses the emoji size measured in onResume, and strips background, drawables and
            // padding so the text fills exactly that box.
            holder.emojiView.getLayoutParams().width = emojiWidth;
            holder.emojiView.getLayoutParams().height = emojiHeight;
            holder.emojiView.requestLayout();

            holder.emojiIcon.getLayoutParams().width = emojiWidth;
            holder.emojiIcon.getLayoutParams().height = emojiHeight;
            holder.emojiIcon.requestLayout();

            holder.emojiView.setBackground(null);
            holder.emojiView.setCompoundDrawables(null, null, null, null);
            holder.emojiView.setCompoundDrawablesRelative(null, null, null, null);
            holder.emojiView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            holder.emojiView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.emojiView.setCompoundDrawablePadding(0);
            holder.emojiView.setPadding(0, 0, 0, 0);
            holder.emojiView.setPaddingRelative(0, 0, 0, 0);

            view.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                BusinessMessage record = (BusinessMessage) messages.get(holder.position);

                // A tapped message always switches the status spinner to "away".
                for (int i = 0; i < statusOptions.size(); i++) {
                  StatusOption option = (StatusOption) statusOptions.get(i);
                  if (StringUtils.isSameValue(option.name, "away")) {
                    statusSpinner.setSelection(i);
                    break;
                  }
                }

                messageInput.setText(record.text);
                emojiInput.setText(record.emoji);

                // Returns to relative mode and gives every expiry option the message's duration
                // and end time. saveStatus then uses them whichever option is selected, and the
                // closed spinner shows their formatted expiry.
                relativeMode = true;

                for (Iterator i = options.iterator(); i.hasNext();) {
                  ExpiryOption option = (ExpiryOption) i.next();

                  option.durationMillis = record.startMillis;
                  option.untilMillis = record.endMillis;
                  option.currentSummary = formatExpiry(option.durationMillis, option.untilMillis);

                  if (option.currentSummary == null) {
                    option.currentSummary = ThemeResources2.getInstance().getString2(ResourceIds4.neverExpires);
                  }
                }

                expiryAdapter.notifyDataSetChanged();

                // Posted through ActivityQueue so the scroll back to the top of the form runs
                // after the current click handling.
                ActivityQueue.getInstance().post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.smoothScrollTo(0, 0);
                  }
                });
              }
            });

            return holder;
          }

          class MessageViewHolder extends RecyclerView.ViewHolder {
            public MessageViewHolder(View item) {
              super(item);
            }

            TextView emojiView = null;
            ImageView emojiIcon = null;

            TextView textView = null;
            TextView timeView = null;

            int position = 0;
          }
        };

        messageList.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(messageList.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        messageList.setLayoutManager(layoutManager);

        // Nested scrolling is turned off so the list scrolls together with the surrounding
        // NestedScrollView.
        messageList.setNestedScrollingEnabled(false);

        messageList.setAdapter(messageAdapter);
      }
    }

  }

  /**
   * true opens the emoji popup only if it is not already showing; false dismisses it only if it is
   * showing.
   */
  public void toggleEmojiKeyboard(boolean forceOpen) {
    if (forceOpen) {
      if (!emojiPopup.isShowing()) {
        emojiPopup.toggle();
      }
    } else {
      if (emojiPopup.isShowing()) {
        emojiPopup.dismiss();
      }
    }
  }

  /**
   * One entry of the expiry spinner; see relativeMode for which pair of fields is in effect.
   */
  private class ExpiryOption {
    String label;
    String timeText;

    /**
     * What the option means when picked from the drop-down: a duration from now, or an absolute
     * time when the duration is 0. Both 0 means "never expires".
     */
    long baseRelativeMillis;
    long baseAbsoluteMillis;

    String selectedTitle;
    String selectedSummary;

    String currentTitle;
    String currentSummary;

    /**
     * What saveStatus uses in relative mode: a positive durationMillis counts from now; otherwise
     * untilMillis is sent as is.
     */
    long durationMillis;
    long untilMillis;
  }

  private class StatusOption {
    String name;
    String label;
  }

  /**
   * onCreate casts the emoji input to this class, so the layout has to declare this type for that
   * view.
   */
  public static class PresenceStatusEmojiEditText extends com.vanniktech.emoji.EmojiEditText {
    public PresenceStatusEmojiEditText(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
      super.onSelectionChanged(selStart, selEnd);

      // Whenever the selection would start before the end, the cursor is moved back to the end, so
      // new emoji are always appended.
      if (selStart < getText().length()) {
        setSelection(getText().length());
      }
    }
  }

  /**
   * Looks up the views, builds the emoji popup on the emoji input and sets that input to take
   * emoji only; the data is filled in later by onResume.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ResourceIds3.presenceStatusLayout);

    ActivityBaseStuff.setupToolbar(this);

    getActionBarHelper().setBackgroundRes(android.R.color.transparent);
    getActionBarHelper().setTitleRes(ResourceIds4.presenceTitle);
    getActionBarHelper().setHomeEnabled(true);

    messageContainer = findViewById(ResourceIds2.messageContainer);

    messageInput = (EditText) findViewById(ResourceIds2.messageInput);

    emojiButton = findViewById(ResourceIds2.emojiButton);

    emojiInput = (EditText) findViewById(ResourceIds2.emojiInput);

    emojiPlaceholder = findViewById(ResourceIds2.emojiPlaceholder);

    statusSpinner = (Spinner) findViewById(ResourceIds2.statusSpinner);
    expirySpinner = (Spinner) findViewById(ResourceIds2.expirySpinner);

    businessHeader = findViewById(ResourceIds2.businessHeader);
    messageList = (RecyclerView) findViewById(ResourceIds2.businessMessageList);
    scrollView = (NestedScrollView) findViewById(ResourceIds2.scrollView);

    // The popup is anchored to the root layout and types into the emoji input; keyboard input to
    // that field is then handed over to the popup.
    emojiPopup = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(findViewById(ResourceIds2.rootLayout))
        .build(emojiInput);

    ((PresenceStatusEmojiEditText) emojiInput).disableKeyboardInput(emojiPopup);

    emojiButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleEmojiKeyboard(true);
      }
    });

    // Reduces the emoji input to its last emoji sequence and keeps the placeholder visible only
    // while the field is empty.
    emojiInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        emojiPlaceholder.setVisibility((editable.length() <= 0) ? View.VISIBLE : View.INVISIBLE);

        if (editable.length() <= 0) {
          return;
        }

        // Scans the whole text, remembering the start and end of the last sequence found. Example:
        // text "ab" followed by a sequence ending at index 4 gives goodStart 2 and goodEnd 4. If
        // no sequence is found both stay 0 and everything is removed.
        int i = 0;

        int goodStart = 0;
        int goodEnd = 0;

        // Keep only the last emoji sequence found in the text.
        while (i < editable.length()) {
          int emojiEnd = EmojiSequences.findEnd(editable, i);

          if (emojiEnd > 0) {
            goodStart = i;
            i = emojiEnd;
            goodEnd = i;
          } else {
            i++;
          }
        }

        // Removes the text before the kept sequence and shifts goodEnd to match (4 - 2 = 2 in the
        // example), then cuts everything after it. Each replace runs this watcher again on the
        // shorter text.
        if (goodStart > 0) {
          editable.replace(0, goodStart, "");
          goodEnd -= goodStart;
        }

        if (goodEnd < editable.length()) {
          editable.replace(goodEnd, editable.length(), "");
        }

        emojiPlaceholder.setVisibility((editable.length() <= 0) ? View.VISIBLE : View.INVISIBLE);
      }
    });

    // Suggestions, the cursor, long-press, text selection and both action-mode menus are all
    // turned off, so the field can be changed only through the emoji popup.
    emojiInput.setInputType(emojiInput.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    emojiInput.setCursorVisible(false);
    emojiInput.setLongClickable(false);
    emojiInput.setSelectAllOnFocus(false);
    emojiInput.setTextIsSelectable(false);
    emojiInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      public void onDestroyActionMode(ActionMode mode) {

      }

      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }
    });
    emojiInput.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      public void onDestroyActionMode(ActionMode mode) {

      }

      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }
    });
  }

  @Override
  public void onDestroy() {
    // Dismisses the emoji popup before the activity is torn down.
    toggleEmojiKeyboard(false);
    super.onDestroy();
  }

  /**
   * The emoji input loses its background, drawables and padding before measuring, so its box
   * equals the bounds of the measured emoji. The placeholder copies that size.
   */
  @Override
  protected void onResume() {
    super.onResume();

    Rect bounds = new Rect();

    emojiInput.setBackground(null);
    emojiInput.setCompoundDrawables(null, null, null, null);
    emojiInput.setCompoundDrawablesRelative(null, null, null, null);
    emojiInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    emojiInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    emojiInput.setCompoundDrawablePadding(0);
    emojiInput.setPadding(0, 0, 0, 0);
    emojiInput.setPaddingRelative(0, 0, 0, 0);
    // Measures the two chars of a sample emoji string with the input's own paint to get emojiWidth
    // and emojiHeight.
    emojiInput.getPaint().getTextBounds("\uD83D\uDE00", 0, 2, bounds);

    emojiWidth = (bounds.right - bounds.left);
    emojiHeight = (bounds.bottom - bounds.top);

    emojiInput.getLayoutParams().width = emojiWidth;
    emojiInput.getLayoutParams().height = emojiHeight;
    emojiInput.requestLayout();

    emojiPlaceholder.getLayoutParams().width = emojiInput.getLayoutParams().width;
    emojiPlaceholder.getLayoutParams().height = emojiInput.getLayoutParams().height;
    emojiPlaceholder.requestLayout();

    emojiButton.setBackground(null);

    // Runs after the measurement so business rows get a nonzero emoji size; it then focuses the
    // message input and shows the keyboard.
    bindState();

    messageInput.requestFocus();

    StringUtils.setKeyboardVisible(true, messageInput);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes without saving; item id 0 is the Save item added in onPrepareOptionsMenu and
    // saves before closing.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case 0:
        saveStatus();
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Adds the Save item with id 0, which onOptionsItemSelected matches, and always shows it as an
    // action.
    MenuItem item = menu.add(0, 0, 0, getResources().getText(ResourceIds4.saveLabel));

    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }
}
