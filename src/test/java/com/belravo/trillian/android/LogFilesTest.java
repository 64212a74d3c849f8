/*
 * Tests the log files dialog that the global preferences open, under Robolectric. One test ticks
 * the test's own log and deletes it through the negative button and its confirmation dialog. The
 * other ticks it and sends it with the positive button to a SessionServer that records uploads.
 * Both take the log file names before turning the diagnostic log on, so the test's file is the one
 * listed name missing from that snapshot. The helpers idle the main looper before reading
 * fragments, dialogs or rows, because those only appear once posted work has run.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.belravo.trillian.stubs.SessionServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job: the diagnostic log files, listed from the global preferences, sent to the log host and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    /**
     * Idling first lets the pending fragment transaction commit, so findFragmentById can find the
     * preferences fragment in its container; the cast expects that fragment to be a
     * PreferenceFragmentCompat.
     */
    private static PreferenceFragmentCompat preferences(GlobalPreferencesScreen screen) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(ResourceIds2.preferencesContainer);
    }

    /**
     * Opens a new signed-out preferences screen and taps the log files preference. It then returns
     * the latest dialog, and the message names that dialog if it is not an AlertDialog.
     */
    private static AlertDialog openLogFiles() throws Exception {
        GlobalPreferencesScreen screen = SettingsTestKit.openPreferencesSignedOut().get();
        SettingsTestKit.tapPreference(preferences(screen), "global_prefs.logFilesManagement");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("dialog " + d, d instanceof AlertDialog);
        return (AlertDialog) d;
    }

    /** The user ticks "Diagnostic log" in the global preferences and closes them: the app logs from then on. */
    private static void tickDiagnosticLog() throws Exception {
        DeviceTestSupport.waitForStart();
        ActivityController<GlobalPreferencesScreen> controller = SettingsTestKit.openPreferencesSignedOut();
        SettingsTestKit.tapPreference(preferences(controller.get()), "global_prefs.logFile");
        SettingsTestKit.back(controller.get());
        // The screen is taken through pause, stop and destroy, and the looper idled, so nothing
        // from it is left pending before openLogFiles opens a new screen.
        controller.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user ticks the row that the dialog's list shows at this position, scrolling the list to it first. */
    private static void tick(ListView list, int position) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Scrolls by a third of the list's height, at most 20 times, idling after each step so the
        // list lays out the new rows; a 600-pixel list moves 200 pixels a step.
        for (int i = 0; i < 20 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); i++) {
            list.scrollListBy(list.getHeight() / 3);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Children exist only for visible rows, so the adapter position is made relative to the
        // first visible one: position 7 with row 5 first visible is child 2.
        android.widget.Checkable row = (android.widget.Checkable) list.getChildAt(position - list.getFirstVisiblePosition());
        SettingsTestKit.touch((android.view.View) row);
        assertTrue("the row shows its tick", row.isChecked());
    }

    @Test
    public void theListShowsTheLogAndDeleteRemovesTheCheckedFile() throws Exception {
        DeviceTestSupport.waitForStart();
        java.util.List<String> before = java.util.Arrays.asList(LogFileUtils.getLogFileNames());
        tickDiagnosticLog();
        AlertDialog dialog = openLogFiles();

        // ours is the one file new in the list (earlier tests in the JVM may have left theirs)
        ListView list = dialog.getListView();
        // Stays -1 if every listed name was already there before; otherwise it holds the last
        // index whose name is new.
        int ours = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (!before.contains(list.getAdapter().getItem(i)))
                ours = i;
        assertTrue("our log is listed", ours >= 0);
        // The listed name is appended directly to the logs path, so this is the file the delete
        // must remove.
        File file = new File(LogFile.GetLogFilesPath() + list.getAdapter().getItem(ours));

        tick(list, ours);
        // In this dialog the negative button deletes the ticked files, but only after the
        // confirmation dialog it opens.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checked by reference, to prove that the latest dialog is a new one and not the list
        // itself.
        assertTrue(confirm != dialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
    }

    @Test
    public void sendUploadsTheCheckedFileToTheLogHost() throws Exception {
        DeviceTestSupport.waitForStart();
        SessionServer server = AccountJobsSupport.startServer();
        try {
            java.util.List<String> before = java.util.Arrays.asList(LogFileUtils.getLogFileNames());
            tickDiagnosticLog();
            AlertDialog dialog = openLogFiles();

            // the app's log since the tick is the one file new in the list
            ListView list = dialog.getListView();
            int ours = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (!before.contains(list.getAdapter().getItem(i)))
                    ours = i;
            assertTrue("our log is listed", ours >= 0);
            String name = (String) list.getAdapter().getItem(ours);
            tick(list, ours);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The server keys each uploaded log by the file name followed by "; ".
            assertTrue("the log host got the file", SignInSupport.waitFor(() -> server.getUploadedLogs().containsKey(name + "; ")));
            String sent = server.getUploadedLogs().get(name + "; ");
            // what the app logged since the tick: the preferences opened again
            assertTrue(sent, sent.contains("ActivityQueue.OnActivityResume(): class " + GlobalPreferencesScreen.class.getName()));
            assertTrue("the file stays", new File(LogFile.GetLogFilesPath() + name).exists());
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            AccountJobsSupport.stopServer(server);
        }
    }
}
