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

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Job: the diagnostic log files, listed from the global preferences, sent and deleted. */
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
        LogFile.GetInstance().SetLoggedMode(true);
        // a new file under this run's files directory (an earlier test in the JVM may have left the log on another's)
        LogFile.GetInstance().UseNextFile();
        LogFile.GetInstance().Write(text);
    }

    @Test
    public void theListShowsTheLogAndDeleteRemovesTheCheckedFile() throws Exception {
        writeLog("first run of the log");
        AlertDialog dialog = openLogFiles();

        // the files are listed oldest first: ours, just written, is the last
        ListView list = dialog.getListView();
        int last = list.getAdapter().getCount() - 1;
        assertTrue(last >= 0);
        String name = (String) list.getAdapter().getItem(last);
        File file = new File(LogFile.GetLogFilesPath() + name);
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("first run of the log"));

        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != dialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
    }
}
