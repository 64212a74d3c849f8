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
        LogFile.GetInstance().Write(text);
    }

    @Test
    public void theListShowsTheLogAndDeleteRemovesTheCheckedFile() throws Exception {
        writeLog("first run of the log");
        AlertDialog dialog = openLogFiles();

        ListView list = dialog.getListView();
        assertEquals(1, list.getAdapter().getCount());
        String name = (String) list.getAdapter().getItem(0);
        File file = new File(LogFile.GetLogFilesPath() + name);
        assertTrue(file.exists());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != dialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
    }
}
