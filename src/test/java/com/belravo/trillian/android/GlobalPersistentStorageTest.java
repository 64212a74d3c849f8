package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored settings file of GlobalPersistentStorage: a setting saved (encrypted with the device's
 * key store, here its stand-in) is read back after a restart, and the plain records format (file
 * version 1), which the reader keeps accepting, is read through the app's own ReadStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalPersistentStorageTest {

    /** A length as the storage writes it: five bytes of six bits, most significant first. */
    private static void writeLength(ByteArrayOutputStream out, int value) {
        out.write((value >> 24) & 0x3F);
        out.write((value >> 18) & 0x3F);
        out.write((value >> 12) & 0x3F);
        out.write((value >> 6) & 0x3F);
        out.write(value & 0x3F);
    }

    private static void writeRecord(ByteArrayOutputStream out, String name, String value) throws Exception {
        byte[] n = name.getBytes("UTF-8");
        byte[] v = value.getBytes("UTF-8");
        writeLength(out, n.length);
        out.write(n);
        writeLength(out, v.length);
        out.write(v);
    }

    @Test
    public void aSavedSettingIsKeptEncryptedAcrossARestart() throws Exception {
        Context app = TrillianApplication.getAppContext();
        File file = new File(app.getFilesDir(), "global_prefs.dat");
        GlobalPersistentStorage storage = GlobalPersistentStorage.GetInstance();
        SettingsTestKit.waitForStoredSettings();

        storage.SetOptionValue(GlobalPersistentStorageOptions.GLOBAL_OPTION_SERVER_OVERRIDE, "localhost:8080", false);
        // The file is written on the storage's own thread.
        SettingsTestKit.drain("GLOBAL_PERSISTENT_STORAGE_THREAD_NAME");
        byte[] stored = java.nio.file.Files.readAllBytes(file.toPath());
        // The encrypted format with the second key aliases; the value is not in clear text.
        assertEquals(3, stored[0]);
        assertEquals(-1, new String(stored, "ISO-8859-1").indexOf("localhost:8080"));

        // A restart: the options in memory are dropped and the file is read again.
        storage.SetOptionValue(GlobalPersistentStorageOptions.GLOBAL_OPTION_SERVER_OVERRIDE, "changed", true);
        storage.ReadStorage();

        assertEquals("localhost:8080", storage.GetOptionValue(GlobalPersistentStorageOptions.GLOBAL_OPTION_SERVER_OVERRIDE));
    }

    @Test
    public void storedSettingsAreReadBackAfterARestart() throws Exception {
        Context app = TrillianApplication.getAppContext();
        SettingsTestKit.waitForStoredSettings();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(1);
        writeRecord(file, "GLOBAL_OPTION_APP_THEME", "black");
        writeRecord(file, "GLOBAL_OPTION_SERVER_OVERRIDE", "localhost:8080");
        // A value longer than 63 bytes needs more than one length digit.
        StringBuilder longValue = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longValue.append("ab");
        }
        writeRecord(file, "GLOBAL_OPTION_LOGGED_IN_ACCOUNT", longValue.toString());
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "global_prefs.dat"))) {
            out.write(file.toByteArray());
        }

        GlobalPersistentStorage.GetInstance().ReadStorage();

        assertEquals("black", GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_APP_THEME"));
        assertEquals("localhost:8080", GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE"));
        assertEquals(longValue.toString(), GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_LOGGED_IN_ACCOUNT"));
        // The theme is mirrored into the public preferences, where it is found before the next read.
        assertEquals("black", app.getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE)
                .getString("GLOBAL_OPTION_APP_THEME", null));
    }
}
