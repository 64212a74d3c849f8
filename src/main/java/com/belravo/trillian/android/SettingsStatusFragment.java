/*
 * Shows and applies a screen for choosing a presence status, a status message and when that status
 * should clear. A caller fills the static pending fields through openStatusScreen and then
 * navigates here. onViewCreated looks up the views and wires the Set button and the message
 * watcher. Each onResume rebuilds the status and clear-after option lists, preselects values from
 * the pending fields or the live connection status, and, for business accounts, lists message
 * presets parsed from account settings. Dropdown clicks, preset taps and the watcher all write the
 * shared fields selectedStatusIndex, clearAfterSelectedIndex and clearAfterEnabled, which the Set
 * button reads to send the status, the message and an end time in epoch milliseconds (0 for never)
 * before navigating back.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Vector;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.NavOptions;

/**
 * Fragment whose view fields are assigned in onViewCreated and then used by onResume and the
 * listeners, so onViewCreated must run before either of them.
 */
public class SettingsStatusFragment extends BaseFragment {
    /** Pending status key to preselect when the screen is opened. */
    public static String pendingStatus;

    /** Pending status message to preselect when the screen is opened. */
    public static String pendingMessage;

    /** Pending clear-after duration in milliseconds from now; negative means not set. */
    public static long pendingClearAfterMillis = -1L;

    /** Absolute end time (epoch millis) for pending clear-after; negative means not set. */
    public static long pendingClearAtMillis = -1L;

    /**
     * The status and clear-after dropdowns are text boxes with popup lists; their adapters are
     * replaced on every onResume.
     */
    public MaterialAutoCompleteTextView statusDropdown;
    public TextInputLayout statusLayout;
    public MaterialAutoCompleteTextView clearAfterDropdown;
    public TextInputLayout clearAfterLayout;

    /**
     * Its text is what the Set button sends as the message; emptying it turns clear-after off
     * through the watcher added in onViewCreated.
     */
    public EditText statusMessageEdit;
    public TextInputLayout statusMessageLayout;

    // Presets UI (business accounts only, hidden when no presets are available)
    public TextView presetsHeader;
    public RecyclerView presetsList;
    /**
     * Wraps the message field; hidden whenever the selected status is invisible.
     */
    public View statusMessageGroup;

    public NestedScrollView scrollView;
    public MaterialButton setButton;

    /**
     * Rebuilt on each onResume in the fixed order online, away, do not disturb, invisible;
     * selectedStatusIndex indexes it and stays 0 (online) on a new fragment when no key matches.
     */
    public ArrayList<StatusOption> statusOptions;
    public int selectedStatusIndex = 0;

    /**
     * When false the Set button sends no clear time, whatever option is selected; the message
     * watcher sets it false, and selectClearAfter and onResume set it back to true.
     */
    public boolean clearAfterEnabled = true;
    public ArrayList<ClearAfterOption> clearAfterOptions;
    /**
     * Index into clearAfterOptions, or -1 meaning keep the existing clear time held in option 0's
     * currentMillis.
     */
    public int clearAfterSelectedIndex = 0;

    /**
     * Pairs the key sent to SetStatus with the localized label shown in the dropdown; it does not
     * override toString.
     */
    public final class StatusOption {
        public String key;
        public String label;
    }

    /**
     * One row of the clear-after list. The Set button uses untilMillis first, then durationMillis
     * counted from the moment Set is pressed; both at 0 mean never.
     */
    public static final class ClearAfterOption {
        public String displayLabel;   // option label shown in the list
        public long durationMillis;   // used when untilMillis == 0
        public long untilMillis;      // used when > 0
        public long startMillis;      // always 0 here
        public long currentMillis;    // currently scheduled clear time
        public String selectedText;   // label to show in the text box if selected
        public String title;          // "Clear after" title
        public String currentValue;   // current clear-after text, "Never" when unset
        public String timeLabel;      // time component like "6:00 PM" (may be empty)
    }

    /**
     * Open the Set Status screen.
     *
     * @param fragment the current fragment (used for navigation).
     * @param statusKey status key ("online", "away", "do not disturb", "invisible").
     * @param statusMessage status message text.
     * @param clearAfterMillis duration from now in ms, or -1 if not used.
     * @param clearAtMillis absolute end time in ms, or -1 if not used.
     */
    public static void openStatusScreen(androidx.fragment.app.Fragment fragment, String statusKey, String statusMessage, long clearAfterMillis, long clearAtMillis) {
        // Stored before navigating so the new fragment's onResume can read them; they stay set
        // even if navigation fails below.
        pendingStatus = statusKey;
        pendingMessage = statusMessage;
        pendingClearAfterMillis = clearAfterMillis;
        pendingClearAtMillis = clearAtMillis;
        try {
            // findNavController throws when the fragment has no NavController; the catch logs that
            // and lets the caller continue.
            NavController nav = NavHostFragment.findNavController(fragment);
            // Each animation resource is used only when AnimationFlags.enabled; -1 stands for no
            // animation in NavOptions.
            int enterAnim = AnimationFlags.enabled ? R.anim.m3_shared_axis_x_enter : -1;
            int exitAnim = AnimationFlags.enabled ? R.anim.m3_shared_axis_x_exit : -1;
            int popEnterAnim = AnimationFlags.enabled ? R.anim.m3_shared_axis_x_pop_enter : -1;
            int popExitAnim = AnimationFlags.enabled ? R.anim.m3_shared_axis_x_pop_exit : -1;
            // The false flags and the -1 destination ask for no single-top, restore-state or
            // pop-up-to behaviour; only the four animations vary.
            nav.navigate(R.id.settingsStatusFragment, null, new NavOptions(false, false, -1, false, false, enterAnim, exitAnim, popEnterAnim, popExitAnim));
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to its
        // container itself.
        return inflater.inflate(R.layout.settings_status_screen, container, false);
    }

    /**
     * Format a human-readable clearing time string.
     * Prefers the computed end time (clearAt) when available; falls back to clearAfter from now.
     * Returns null if no clear time is available.
     */
    public static String formatClearTime(long clearAfterMillis, long clearAtMillis) {
        // Both inputs at or below 0 mean no clear time, so (0, 0) or (-1, -1) return null.
        if (clearAfterMillis <= 0L && clearAtMillis <= 0L) {
            return null;
        }
        long now = System.currentTimeMillis();
        // clearAtMillis wins whenever it is positive: (1800000, T) uses T, while (1800000, 0)
        // gives now plus 30 minutes.
        long endTime = (clearAtMillis > 0L) ? clearAtMillis : (now + clearAfterMillis);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endTime);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);

        // Rejects end times already reached, such as a clearAt value from earlier today, so only
        // future times are formatted.
        if ((endTime - now) <= 0 || endTime <= 0L) {
            return null;
        }

        // Compares calendar year and day-of-year in the default time zone, so an end at 23:59
        // today is same-day while 00:01 tomorrow is not, though only minutes apart.
        boolean sameDay = nowCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && nowCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR);
        if (sameDay) {
            // Only show time. Use short time style (no seconds).
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            return tf.format(endTime);
        } else {
            // Include day name and time, e.g. "Tue, 7:04 PM"
            String day = android.text.format.DateFormat.format("EEE, ", endTime).toString();
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            return day + tf.format(endTime);
        }
    }

    /**
     * Generate a compact label like "30 minutes", "1 hour", or a time like "6:00 PM" or "Tue, 6:00 PM".
     */
    public static String formatClearAfterLabel(long clearAfterMillis, long clearAtMillis) {
        // Same null rules as formatClearTime, but the wording depends on how far away the end is,
        // not only on its date.
        if (clearAfterMillis <= 0L && clearAtMillis <= 0L) {
            return null;
        }
        long now = System.currentTimeMillis();
        long endTime = (clearAtMillis > 0L) ? clearAtMillis : (now + clearAfterMillis);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endTime);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);

        // Measured from this call's own clock reading, so a stored end time gives a smaller label
        // each time it is formatted later.
        long diff = endTime - now;
        if (diff <= 0 || endTime <= 0L) {
            return null;
        }

        // Minutes
        if (diff < 60L * 60L * 1000L) {
            // Whole minutes, rounded down and raised to at least 1: 90 seconds gives 1 minute, 45
            // minutes 30 seconds gives 45, 59 minutes 59 seconds gives 59.
            int minutes = (int) (diff / (60L * 1000L));
            if (minutes <= 0) minutes = 1;
            if (minutes == 1) {
                return StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__1_minute);
            }
            return DisplayUtils.instance().format(R.string.TEXT__SettingsStatus__ClearAfter__mm_minutes, new String[] { "mm", String.valueOf(minutes) });
        }

        // Hour (only if roughly about an hour)
        if (diff < 60L * 60L * 1000L + 60L * 1000L) {
            return StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__1_hour);
        }

        // Beyond an hour → use time/day label
        boolean sameDay = nowCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && nowCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR);
        if (sameDay) {
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            return tf.format(endTime);
        } else {
            String day = android.text.format.DateFormat.format("EEE, ", endTime).toString();
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            return day + tf.format(endTime);
        }
    }

    /** Business status message presets: trillian.status.message = [status type] message text seconds:#### time:HH:MM */
    public static final class StatusPreset {
        public String statusType;              // leading status token; null if none
        public String message;                 // preset text
        public int hour;                       // time: token hour
        public int minute;                     // time: token minute
        public long durationSeconds = 0L;      // seconds: token
        public boolean hasTime = false;        // true if time: token present

        public long durationMillis = 0L;       // duration in ms if durationSeconds > 0
        public long timeMillis = 0L;           // computed absolute end if hasTime == true
    }

    /**
     * Returns null for non-business accounts or when the setting list is missing or empty;
     * otherwise a list, possibly empty, of presets with a non-empty message, ordered by message.
     */
    public static ArrayList<StatusPreset> loadStatusPresets() {
        String preferencesFeature = TrillianAPI.GetInstance().IsBusinessAccount() ? "trillian.status.message" : null;
        if (preferencesFeature == null) {
            return null;
        }

        // One clock reading shared by every preset, so all time: ends are computed against the
        // same moment.
        long now = System.currentTimeMillis();
        Vector<String> items = AstraAccountsStorage.getInstance().getCurrentAccount().getSettingList(preferencesFeature);
        if (items == null || items.size() <= 0) {
            return null;
        }

        ArrayList<StatusPreset> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            StatusPreset preset = new StatusPreset();
            try {
                // Split on single whitespace characters before unescaping, so any raw whitespace
                // ends the first token; later tokens other than seconds: and time: are ignored.
                String[] parts = items.elementAt(i).split("\\s");
                for (int j = 0; j < parts.length; j++) {
                    parts[j] = StringUtils.unescape(parts[j]);
                }

                if (parts.length > 0) {
                    String first = parts[0];
                    preset.message = first;

                    // When findSeparatorIndex reports a position above 0, the text before it is
                    // the status type and the rest, minus one leading space character, is the
                    // message; otherwise the whole token is the message and statusType stays null.
                    int statusEnd = StringUtils.findSeparatorIndex(first, 0);
                    String[] statusSplit;
                    if (statusEnd > 0) {
                        String status = first.substring(0, statusEnd);
                        String messageText = first.substring(statusEnd);
                        if (messageText.length() > 0 && Character.isSpaceChar(messageText.charAt(0))) {
                            messageText = messageText.substring(1);
                        }
                        statusSplit = new String[] { status, messageText };
                    } else {
                        statusSplit = new String[] { first };
                    }
                    if (statusSplit.length >= 2) {
                        preset.statusType = statusSplit[0];
                        preset.message = statusSplit[1];
                    }
                }

                // Option tokens may come in any order after the first token; a repeated option
                // keeps its last value.
                if (parts.length > 1) {
                    for (int k = 1; k < parts.length; k++) {
                        if (parts[k].startsWith("seconds:")) {
                            // Skips the eight characters of seconds:; a non-numeric value throws
                            // and drops this preset through the catch below.
                            preset.durationSeconds = Long.parseLong(parts[k].substring(8));
                        } else if (parts[k].startsWith("time:")) {
                            // time:17:30 yields hour 17 and minute 30; a value without a colon
                            // leaves hasTime false, so the token has no effect.
                            String[] timeParts = parts[k].substring(5).split(":");
                            if (timeParts.length >= 2) {
                                preset.hour = Integer.parseInt(timeParts[0]);
                                preset.minute = Integer.parseInt(timeParts[1]);
                                preset.hasTime = true;
                            }
                        }
                    }

                    // A positive duration wins over a time: token: seconds:1800 gives
                    // durationMillis 1,800,000 and leaves timeMillis 0.
                    if (preset.durationSeconds > 0) {
                        preset.durationMillis = preset.durationSeconds * 1000L;
                    } else if (preset.hasTime) {
                        // Next occurrence of HH:MM, today or tomorrow
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(now);
                        // Today only while HH:MM is still ahead; at exactly 17:30 with time:17:30
                        // the end moves to tomorrow at 17:30.
                        if (cal.get(Calendar.HOUR_OF_DAY) < preset.hour ||
                                (cal.get(Calendar.HOUR_OF_DAY) == preset.hour && cal.get(Calendar.MINUTE) < preset.minute)) {
                            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), preset.hour, preset.minute);
                        } else {
                            // Adding to DAY_OF_YEAR rolls over month and year ends, so 31 December
                            // moves to 1 January.
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), preset.hour, preset.minute);
                        }
                        preset.timeMillis = cal.getTimeInMillis();
                    }
                }

                // Presets whose message is empty after the split are left out.
                if (preset.message != null && preset.message.length() > 0) {
                    // insertSorted is given a case-insensitive comparator on message, so the list
                    // comes back ordered by message text.
                    StringUtils.SortedList.insertSorted(result, (Comparator<StatusPreset>) (o1, o2) -> o1.message.compareToIgnoreCase(o2.message), preset);
                }
            } catch (Throwable e) {
                // A failure on one entry, such as a bad number, is logged and only that entry is
                // skipped; the loop goes on with the next.
                ErrorLogger.log(e, new StringBuilder("::GetInstance: exception: "), "Trillian/UI");
            }
        }

        return result;
    }

    /**
     * Builds a list option whose timeLabel is the clock time its end would fall on now. The
     * startMillis argument goes into currentMillis, the existing clear time, while the startMillis
     * field is set to 0.
     */
    public static ClearAfterOption createClearAfterOption(String title, String currentValue, long startMillis, long durationMillis, long untilMillis, String displayLabel) {
        ClearAfterOption option = new ClearAfterOption();
        option.startMillis = 0;
        option.currentMillis = startMillis;
        option.title = title;
        option.currentValue = currentValue;
        option.durationMillis = durationMillis;
        option.untilMillis = untilMillis;
        option.displayLabel = displayLabel;
        // Computed once at build time: a 15-minute option built at 14:00 shows the short time for
        // 14:15, though Set later counts its 15 minutes from the press.
        option.timeLabel = formatClearTime(durationMillis, untilMillis);
        // Callers with fixed end times replace this with timeLabel, so the text box shows the time
        // rather than the option name.
        option.selectedText = option.displayLabel;
        return option;
    }

    @Override
    public void onResume() {
        // Everything below runs on each resume, rebuilding both option lists and adapters and
        // re-reading the preselection from the pending fields or the live status.
        super.onResume();

        // Apply user's selected accent color to Set button
        MaterialButton setBtn = setButton;
        // One accent color drives both the Set button tint and the cursor color below.
        int accent = ThemeResources2.getInstance().getAccentColor();
        if (setBtn != null) {
            setBtn.setBackgroundTintList(ColorStateList.valueOf(accent));
        }

        TextInputLayout[] layouts = { statusLayout, statusMessageLayout, clearAfterLayout };
        for (TextInputLayout layout : layouts) {
            if (layout != null) {
                InterfaceXmlProcessor.styleLayout(layout);
            }
        }

        // Tint the EditText cursor to match the accent color
        EditText messageEdit = statusMessageEdit;
        // setTextCursorDrawable exists only from API 29 (Q), so older devices keep the default
        // cursor.
        if (messageEdit != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(accent);
            // Cursor width is 2 dp rounded down to whole pixels: density 2.75 gives 5 px.
            int density = (int) (getResources().getDisplayMetrics().density * 2.0f);
            cursor.setSize(density, 0);
            messageEdit.setTextCursorDrawable(cursor);
        }

        // Determine current status and message from presence
        ConnectionManager.ConnectionStatus currentAccount = ConnectionManager.getInstance().getStatus();
        String currentKey = currentAccount.getState();
        String currentMessage = currentAccount.getStatusMessage();

        // If a pending status/message was provided, use that instead of the live values
        String preselectKey = currentKey;
        String preselectMsg = currentMessage;
        // Each pending value overrides on its own, so a pending message with no pending status
        // keeps the live status.
        if (pendingStatus != null) preselectKey = pendingStatus;
        if (pendingMessage != null) preselectMsg = pendingMessage;

        // Populate status message edit text
        EditText messageEditRef = statusMessageEdit;
        // Setting the text runs the watcher added in onViewCreated; with an empty message it may
        // reset an earlier clear-after state, which the code below then overwrites.
        messageEditRef.setText(preselectMsg);

        // Hide status message group entirely when invisible is selected
        boolean invisibleSelected = StringUtils.matchesStatus(preselectKey, "invisible");
        if (statusMessageGroup != null) {
            statusMessageGroup.setVisibility(invisibleSelected ? View.GONE : View.VISIBLE);
        }

        // Status options
        ArrayList<StatusOption> options = new ArrayList<>();
        // Assigned before filling, so the field and the adapter share one list.
        statusOptions = options;
        StatusOption available = new StatusOption();
        available.key = "online";
        available.label = StringResourceHelper.getString(R.string.TEXT__Status__Online);
        options.add(available);

        StatusOption away = new StatusOption();
        away.key = "away";
        away.label = StringResourceHelper.getString(R.string.TEXT__Status__Away);
        options.add(away);

        StatusOption busy = new StatusOption();
        busy.key = "do not disturb";
        busy.label = StringResourceHelper.getString(R.string.TEXT__Status__Do_Not_Disturb);
        options.add(busy);

        StatusOption invisible = new StatusOption();
        invisible.key = "invisible";
        invisible.label = StringResourceHelper.getString(R.string.TEXT__Status__Invisible);
        options.add(invisible);

        Context context = requireContext();
        StatusAdapter statusAdapter = new StatusAdapter(this, context, options);
        // StatusAdapter never filters, so click positions match indexes into options and
        // statusOptions.
        statusDropdown.setAdapter(statusAdapter);
        statusDropdown.setOnItemClickListener(new StatusItemClickListener(this, options));

        // Preselect and display current/pending status with dynamic icon
        for (int i = 0; i < options.size(); i++) {
            // Case-insensitive key match; with no match, selectedStatusIndex keeps its previous
            // value (0 on a new fragment) and the text box and icon stay as they were.
            if (options.get(i).key.equalsIgnoreCase(preselectKey)) {
                selectedStatusIndex = i;
                statusDropdown.setText(options.get(i).label, false);
                updateStatusIcon(options.get(i).key);
                break;
            }
        }

        // The reference moment for the fixed Later today, Tomorrow and Next week times below.
        long startMillis = System.currentTimeMillis();
        // Timestamp of the live status, used as the existing clear time; formatClearAfterLabel
        // returns null for 0 or a past time, so such a value shows as Never.
        long currentContactListClearTime = ConnectionManager.getInstance().getStatus().getTimestamp();

        // Apply pending deadline if present
        if (pendingClearAfterMillis >= 0) {
            currentContactListClearTime = startMillis + pendingClearAfterMillis;
        } else if (pendingClearAtMillis >= 0) {
            currentContactListClearTime = pendingClearAtMillis;
        }

        String clearAfterTitle = StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__ClearAfter);
        String currentValueText = StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__Never);
        // A duration of 0 forces the absolute-time path; a label such as 45 minutes or a clock
        // time replaces Never only when the existing clear time is still ahead.
        String currentLabelFromContactList = formatClearAfterLabel(0L, currentContactListClearTime);
        if (currentLabelFromContactList != null) {
            currentValueText = currentLabelFromContactList;
        }

        ArrayList<ClearAfterOption> clearOptions = new ArrayList<>();
        clearAfterOptions = clearOptions;

        // Option 0 is Never: all its times are 0, so Set sends 0 for it, and its currentMillis
        // carries the existing clear time that index -1 refers to.
        ClearAfterOption never = new ClearAfterOption();
        never.startMillis = 0L;
        never.currentMillis = currentContactListClearTime;
        never.title = clearAfterTitle;
        never.currentValue = currentValueText;
        never.durationMillis = 0L;
        never.untilMillis = 0L;
        never.displayLabel = StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__Never);
        never.timeLabel = "";
        never.selectedText = never.displayLabel;
        clearOptions.add(never);

        DisplayUtils du = DisplayUtils.instance();
        // Relative options carry only a duration; their untilMillis of 0 makes Set count from the
        // moment of the press.
        clearOptions.add(createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 5L * 60L * 1000L, 0L, du.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__5_minutes)));
        clearOptions.add(createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 10L * 60L * 1000L, 0L, du.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__10_minutes)));
        clearOptions.add(createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 15L * 60L * 1000L, 0L, du.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__15_minutes)));
        clearOptions.add(createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 30L * 60L * 1000L, 0L, du.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__30_minutes)));
        clearOptions.add(createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 60L * 60L * 1000L, 0L, du.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__1_hour)));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(startMillis);
        // Later today, at 18:00, is offered only before 17:00, so it is always at least an hour
        // ahead: listed at 16:59, not at 17:00.
        if (cal.get(Calendar.HOUR_OF_DAY) < 17) {
            // This form of Calendar.set replaces only date, hour and minute, so the current
            // seconds and milliseconds stay in the end time.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 18, 0);
            ClearAfterOption laterToday = createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 0L, cal.getTimeInMillis(), StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__LaterToday));
            // For fixed-time options the text box shows the clock time, for example the short form
            // of 18:00, rather than the option name.
            laterToday.selectedText = laterToday.timeLabel;
            clearOptions.add(laterToday);
        }

        cal.setTimeInMillis(startMillis);
        // Tomorrow at 08:00 is left out when today is Sunday.
        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // 08:00 on the next calendar day, with month and year rollover handled by add.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 8, 0);
            ClearAfterOption tomorrow = createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 0L, cal.getTimeInMillis(), StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__Tomorrow));
            tomorrow.selectedText = tomorrow.timeLabel;
            clearOptions.add(tomorrow);
        }

        cal.setTimeInMillis(startMillis);
        // Moves one week ahead and then to the Monday of that week at 08:00; which Monday that is
        // depends on the Calendar's first day of the week for the default locale.
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 8, 0);
        ClearAfterOption nextWeek = createClearAfterOption(clearAfterTitle, currentValueText, currentContactListClearTime, 0L, cal.getTimeInMillis(), StringResourceHelper.getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__NextWeek));
        nextWeek.selectedText = nextWeek.timeLabel;
        clearOptions.add(nextWeek);

        Context clearContext = requireContext();
        // Its backing list is clearOptions itself, so options a preset tap appends show up after
        // notifyDataSetChanged.
        ClearAfterAdapter clearAdapter = new ClearAfterAdapter(this, clearContext, clearOptions);
        clearAfterDropdown.setAdapter(clearAdapter);
        // Set after the message text was placed above, so the watcher's reaction to an empty
        // message during onResume does not persist; a message the user clears later still turns
        // clear-after off.
        clearAfterEnabled = true;
        // -1 keeps the clear time shown in the text box until an option is chosen.
        clearAfterSelectedIndex = currentLabelFromContactList != null ? -1 : 0;

        if (currentValueText != null && currentValueText.length() > 0) {
            clearAfterDropdown.setText(currentValueText, false);
        } else {
            clearAfterDropdown.setText(DisplayUtils.instance().getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__Never), false);
        }

        // Clicks reach selectClearAfter by position, which matches clearOptions because the
        // adapter never filters.
        clearAfterDropdown.setOnItemClickListener(new ClearAfterItemClickListener(this, clearOptions));

        // Presets are loaded again on each resume; for other accounts the section stays hidden by
        // the placeholder call in onViewCreated.
        if (TrillianAPI.GetInstance().IsBusinessAccount()) {
            ArrayList<StatusPreset> presets = loadStatusPresets();
            // loadStatusPresets can return null or an empty list, and both hide the section.
            boolean hasPresets = presets != null && presets.size() > 0;

            // Show/hide the presets section based on whether we have any presets
            presetsHeader.setVisibility(hasPresets ? View.VISIBLE : View.GONE);
            presetsList.setVisibility(hasPresets ? View.VISIBLE : View.GONE);

            if (hasPresets) {
                // Style header and bind items
                TextView presetsHeaderRef = presetsHeader;
                int primaryColor = DisplayUtils.instance().getTextColor();
                presetsHeaderRef.setTextColor(primaryColor);

                // Gets the same option lists and clear-after adapter the dropdowns use, so a
                // preset tap changes what they show.
                PresetsAdapter adapter = new PresetsAdapter(this, presets, options, clearOptions, clearAdapter);
                presetsList.setHasFixedSize(false);
                LinearLayoutManager lm = new LinearLayoutManager(presetsList.getContext());
                lm.setOrientation(LinearLayoutManager.VERTICAL);
                presetsList.setLayoutManager(lm);
                // Nested scrolling is off so the list moves with the surrounding NestedScrollView
                // instead of scrolling by itself.
                presetsList.setNestedScrollingEnabled(false);
                presetsList.setAdapter(adapter);
            }
        }

        // Focus the status message field and show the keyboard
        EditText focusEdit = statusMessageEdit;
        focusEdit.requestFocus();
        StringUtils.showKeyboard(focusEdit, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the view fields below are assigned, so it looks the views up through getView
        // itself.
        loadStatusPresetsHeaderPlaceholder();

        // Set the activity title
        ActionBar titleBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (titleBar != null) {
            titleBar.setTitle(R.string.TEXT__SetStatusScreen__Title);
        }

        // Wire up references
        statusMessageGroup = view.findViewById(R.id.PresenceStatusScreen_StatusMessageGroup);
        statusMessageEdit = view.findViewById(R.id.PresenceStatusScreen_Edit_StatusMessage);
        statusDropdown = view.findViewById(R.id.PresenceStatusScreen_Dropdown_Status);
        statusLayout = view.findViewById(R.id.PresenceStatusScreen_StatusLayout);
        clearAfterDropdown = view.findViewById(R.id.PresenceStatusScreen_Dropdown_ClearAfter);
        clearAfterLayout = view.findViewById(R.id.PresenceStatusScreen_ClearAfterLayout);
        statusMessageLayout = view.findViewById(R.id.PresenceStatusScreen_StatusMessageLayout);
        presetsHeader = view.findViewById(R.id.PresenceStatusScreen_Presets_Header);
        presetsList = view.findViewById(R.id.PresenceStatusScreen_Presets_List);
        scrollView = view.findViewById(R.id.PresenceStatusScreen_ScrollView);
        setButton = view.findViewById(R.id.PresenceStatusScreen_Button_Set);

        // Set reads the selection fields at click time, so it sees whatever the dropdowns, presets
        // and watcher last wrote.
        setButton.setOnClickListener(new SetButtonClickListener(this, 0));

        statusMessageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // If the status message is cleared, revert clear-after to "Never" and disable default clear
                if (s.length() == 0) {
                    ArrayList<ClearAfterOption> opts = clearAfterOptions;
                    // Skipped before the first onResume has built the options list.
                    if (opts != null && opts.size() > 0) {
                        clearAfterSelectedIndex = 0;
                        clearAfterEnabled = false;
                        clearAfterDropdown.setText(DisplayUtils.instance().getString(R.string.TEXT__SettingsStatus__ClearAfter__Spinner__Never), false);
                    }
                }
            }
        });
    }

    /**
     * Renders the status icon view off screen into a bitmap and shows it as the status box's start
     * icon; called on preselection and on every status change.
     */
    public void updateStatusIcon(String statusKey) {
        TextInputLayout layout = statusLayout;
        if (layout == null) {
            return;
        }

        BitmapDrawable iconDrawable = null;
        try {
            int sizePx = DisplayUtils.instance().getDimensionPixels(R.dimen.ContactListScreen_ContactListTreeView_Avatar_Size);
            ContactListTreeHelper.StatusIcon icon = new ContactListTreeHelper.StatusIcon(requireContext());
            icon.standalone = true;
            icon.setStatus(false, sizePx, statusKey, false);

            // UNSPECIFIED with size 0 lets the icon report its own preferred size.
            int specMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            icon.measure(specMode, specMode);
            int width = icon.getMeasuredWidth();
            int height = icon.getMeasuredHeight();
            // A zero width or height, or any exception, leaves iconDrawable null, which removes
            // the start icon.
            if (width > 0 && height > 0) {
                icon.layout(0, 0, width, height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.draw(canvas);
                iconDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::BuildStatusIconDrawable: exception: "), "Trillian/UI");
        }

        layout.setStartIconDrawable(iconDrawable);
        // A null tint keeps the bitmap's own colors instead of the layout's icon tint.
        layout.setStartIconTintList(null);
        layout.setStartIconCheckable(false);
    }

    /** Hides the presets section until onResume knows whether the account has presets. */
    private void loadStatusPresetsHeaderPlaceholder() {
        View root = getView();
        if (root == null) {
            return;
        }
        // Keeps the presets area from showing before onResume decides, and hides it for accounts
        // that never get presets.
        root.findViewById(R.id.PresenceStatusScreen_Presets_Header).setVisibility(View.GONE);
        root.findViewById(R.id.PresenceStatusScreen_Presets_List).setVisibility(View.GONE);
    }

    /** Applies the status at index position: dropdown text, icon, and the message group. */
    void selectStatus(int position) {
        // Throws for a position outside statusOptions; callers pass dropdown positions or indexes
        // found in the same list.
        StatusOption option = statusOptions.get(position);
        selectedStatusIndex = position;
        // Overwrites the text the dropdown puts in the box on a click, which would come from
        // StatusOption's default toString.
        statusDropdown.setText(option.label, false);
        updateStatusIcon(option.key);
        if (statusMessageGroup != null) {
            statusMessageGroup.setVisibility(StringUtils.matchesStatus(option.key, "invisible") ? View.GONE : View.VISIBLE);
        }
    }

    /** Applies the clear-after option at index position; the text box shows its selectedText. */
    void selectClearAfter(int position) {
        // Picking any option turns clear-after back on, undoing the empty-message watcher; index 0
        // still means never.
        clearAfterSelectedIndex = position;
        clearAfterEnabled = true;
        clearAfterDropdown.setText(clearAfterOptions.get(position).selectedText, false);
    }

    /** A dropdown list that never filters, so every option stays listed whatever the text box shows. */
    abstract static class OptionsAdapter<T> extends android.widget.ArrayAdapter<T> {
        OptionsAdapter(Context context, int resource, java.util.List<T> items) {
            // text1 is where ArrayAdapter writes each item's toString; subclasses overwrite it
            // with their own text.
            super(context, resource, android.R.id.text1, items);
        }

        @Override
        public android.widget.Filter getFilter() {
            return new android.widget.Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Reports every item and changes nothing, so typed or set text never hides
                    // options and list positions always equal indexes into the backing list.
                    results.count = getCount();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }
    }

    /** The status dropdown: one row per status option, showing its label. */
    static final class StatusAdapter extends OptionsAdapter<StatusOption> {
        StatusAdapter(SettingsStatusFragment fragment, Context context, ArrayList<StatusOption> options) {
            super(context, android.R.layout.simple_list_item_1, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view already holds the toString text; label replaces it.
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).label);
            return view;
        }
    }

    /**
     * Forwards status dropdown clicks to selectStatus.
     */
    static final class StatusItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        private final SettingsStatusFragment fragment;

        StatusItemClickListener(SettingsStatusFragment fragment, ArrayList<StatusOption> options) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // position indexes the full options list because OptionsAdapter never filters.
            fragment.selectStatus(position);
        }
    }

    /** The clear-after dropdown: the option label, with the clock time it stands for below it. */
    static final class ClearAfterAdapter extends OptionsAdapter<ClearAfterOption> {
        ClearAfterAdapter(SettingsStatusFragment fragment, Context context, ArrayList<ClearAfterOption> options) {
            super(context, android.R.layout.simple_list_item_2, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ClearAfterOption option = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(option.displayLabel);
            // Rows without a time, such as Never with its empty timeLabel, hide the second line.
            TextView time = view.findViewById(android.R.id.text2);
            boolean hasTime = option.timeLabel != null && option.timeLabel.length() > 0;
            time.setText(hasTime ? option.timeLabel : "");
            time.setVisibility(hasTime ? View.VISIBLE : View.GONE);
            return view;
        }
    }

    /**
     * Forwards clear-after dropdown clicks to selectClearAfter, which makes the clicked option the
     * one Set uses.
     */
    static final class ClearAfterItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        private final SettingsStatusFragment fragment;

        ClearAfterItemClickListener(SettingsStatusFragment fragment, ArrayList<ClearAfterOption> options) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            fragment.selectClearAfter(position);
        }
    }

    /**
     * The business presets. Tapping one fills in its message, selects its status type when it names
     * one, and selects a clear-after option for its seconds:/time: end (added to the list), or Never.
     */
    static final class PresetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final SettingsStatusFragment fragment;
        private final ArrayList<StatusPreset> presets;
        private final ArrayList<StatusOption> options;
        private final ArrayList<ClearAfterOption> clearOptions;
        /**
         * The dropdown adapter backed by clearOptions, notified when a preset appends an option.
         */
        private final ClearAfterAdapter clearAdapter;

        PresetsAdapter(SettingsStatusFragment fragment, ArrayList<StatusPreset> presets, ArrayList<StatusOption> options,
                ArrayList<ClearAfterOption> clearOptions, ClearAfterAdapter clearAdapter) {
            this.fragment = fragment;
            this.presets = presets;
            this.options = options;
            this.clearOptions = clearOptions;
            this.clearAdapter = clearAdapter;
        }

        @Override
        public int getItemCount() {
            return presets.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // An empty anonymous subclass because RecyclerView.ViewHolder is abstract; rows are
            // simple_list_item_2 with the message and the end label.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StatusPreset preset = presets.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(preset.message);
            // The second line shows when the preset ends: seconds:1800 gives the 30-minute label,
            // and a time: end on another day gives the day and time; presets without an end hide
            // it.
            String until = formatClearAfterLabel(preset.durationMillis, preset.timeMillis);
            TextView time = holder.itemView.findViewById(android.R.id.text2);
            time.setText(until != null ? until : "");
            time.setVisibility(until != null ? View.VISIBLE : View.GONE);
            // The listener captures this preset, so a recycled row gets the new preset when it is
            // bound again.
            holder.itemView.setOnClickListener(v -> apply(preset));
        }

        private void apply(StatusPreset preset) {
            // Setting the message runs the text watcher; an empty preset message does not reach
            // here because loadStatusPresets drops those.
            fragment.statusMessageEdit.setText(preset.message);
            // A status type that matches no option key leaves the current status as it is.
            if (preset.statusType != null) {
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).key.equalsIgnoreCase(preset.statusType)) {
                        fragment.selectStatus(i);
                        break;
                    }
                }
            }
            // Each tap on a preset with an end appends a fresh option built from Never's title,
            // current value and existing clear time, then selects it, so Set uses its untilMillis
            // or its duration counted from the press.
            if (preset.durationMillis > 0 || preset.timeMillis > 0) {
                ClearAfterOption never = clearOptions.get(0);
                ClearAfterOption option = createClearAfterOption(never.title, never.currentValue, never.currentMillis,
                        preset.durationMillis, preset.timeMillis, formatClearAfterLabel(preset.durationMillis, preset.timeMillis));
                clearOptions.add(option);
                clearAdapter.notifyDataSetChanged();
                fragment.selectClearAfter(clearOptions.size() - 1);
            } else {
                // Presets without an end select Never, which also turns clear-after back on.
                fragment.selectClearAfter(0);
            }
        }
    }

    /**
     * Sets the chosen status, message and clear time, then leaves the screen. The end time is 0
     * (never) when clear-after is off or Never is chosen.
     */
    static final class SetButtonClickListener implements View.OnClickListener {
        private final SettingsStatusFragment fragment;

        SetButtonClickListener(SettingsStatusFragment fragment, int unused) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // selectedStatusIndex stays 0 unless a preselection or click changed it, so online is
            // the default.
            String status = fragment.statusOptions.get(fragment.selectedStatusIndex).key;
            String message = fragment.statusMessageEdit.getText().toString();
            // 0 is sent for never; otherwise the value is an absolute epoch-millisecond time.
            long expires = 0;
            if (fragment.clearAfterEnabled && fragment.clearAfterOptions != null) {
                // Index -1 reads option 0, whose currentMillis holds the existing clear time, so
                // keeping the shown time sends it again unchanged.
                ClearAfterOption option = fragment.clearAfterOptions.get(Math.max(fragment.clearAfterSelectedIndex, 0));
                if (fragment.clearAfterSelectedIndex < 0) {
                    expires = option.currentMillis;
                } else if (option.untilMillis > 0) {
                    expires = option.untilMillis;
                } else if (option.durationMillis > 0) {
                    expires = System.currentTimeMillis() + option.durationMillis;
                }
            }
            // The end time is passed as a decimal string, for example 0 for never.
            TrillianAPI.GetInstance().SetStatus(status, message, String.valueOf(expires));
            // The keyboard is hidden before leaving so it does not stay open on the previous
            // screen.
            StringUtils.showKeyboard(fragment.statusMessageEdit, false);
            try {
                // navigateUp failures are logged; the status has already been sent by then.
                NavHostFragment.findNavController(fragment).navigateUp();
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
            }
        }
    }
}
