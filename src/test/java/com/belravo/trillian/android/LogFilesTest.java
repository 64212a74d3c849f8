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
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.belravo.trillian.stubs.SessionServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Job: the diagnostic log files, listed from the global preferences, sent to the log host and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    private static AlertDialog openLogFiles() throws Exception {
        P9Support.waitForStart();
        GlobalPreferencesScreen screen = Robolectric.buildActivity(GlobalPreferencesScreen.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(ResourceIds2.preferencesContainer);
        Preference manage = prefs.findPreference("global_prefs.logFilesManagement");
        manage.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("dialog " + d, d instanceof AlertDialog);
        return (AlertDialog) d;
    }

    private static void writeLog(String text) {
        // the app's directory exists as on a device (the stored path may be an earlier test's, in the same JVM)
        new File(LogFile.GetLogFilesPath()).mkdirs();
        LogFile.GetInstance().SetLoggedMode(true);
        LogFile.GetInstance().UseNextFile();
        LogFile.GetInstance().Write(text);
    }

    @Test
    public void theListShowsTheLogAndDeleteRemovesTheCheckedFile() throws Exception {
        new File(LogFile.GetLogFilesPath()).mkdirs();
        java.util.List<String> before = java.util.Arrays.asList(LogFileUtils.getLogFileNames());
        writeLog("first run of the log");
        AlertDialog dialog = openLogFiles();

        // ours is the one file new in the list (earlier tests in the JVM may have left theirs)
        ListView list = dialog.getListView();
        int ours = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (!before.contains(list.getAdapter().getItem(i)))
                ours = i;
        assertTrue("our log is listed", ours >= 0);
        File file = new File(LogFile.GetLogFilesPath() + list.getAdapter().getItem(ours));

        list.performItemClick(list.getAdapter().getView(ours, null, list), ours, ours);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != dialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
    }

    @Test
    public void sendUploadsTheCheckedFileToTheLogHost() throws Exception {
        P9Support.waitForStart();
        SessionServer server = AccountJobsSupport.startServer();
        try {
            writeLog("a run worth a look");
            AlertDialog dialog = openLogFiles();

            ListView list = dialog.getListView();
            int ours = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (new String(Files.readAllBytes(Paths.get(LogFile.GetLogFilesPath() + list.getAdapter().getItem(i)))).contains("a run worth a look"))
                    ours = i;
            assertTrue("our log is listed", ours >= 0);
            String name = (String) list.getAdapter().getItem(ours);
            list.performItemClick(list.getAdapter().getView(ours, null, list), ours, ours);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertTrue("the log host got the file", SignInSupport.waitFor(() -> server.getUploadedLogs().containsKey(name + "; ")));
            String sent = server.getUploadedLogs().get(name + "; ");
            assertTrue(sent, sent.contains("a run worth a look"));
            assertTrue("the file stays", new File(LogFile.GetLogFilesPath() + name).exists());
        } finally {
            AccountJobsSupport.stopServer(server);
        }
    }
}
