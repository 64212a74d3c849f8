/*
 * Round-trip and fixed-output checks for the formats that saved state and requests use. A single
 * binary record is written with StringUtils and Utils writers mixed, then read with the other
 * class's readers after a UTF-8 pass. File helpers are checked through write, rename and read in
 * the files directory. URL, XML, base64 and hashtable encodings are checked both ways, then the
 * DNSSRVRecord save format and the SRV answer parser. The tests need nothing from the app's start,
 * so a plain Application is used.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The formats that saved state and requests rest on: the char-based binary record that the
 * camelCase and PascalCase writers and readers share, URL and XML escaping, and the server
 * record that ConnectionState saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the formats need no app start
public class StringUtilsFormatTest {

    @Test
    public void recordWrittenByEitherGenerationReadsBackThroughTheOtherAfterUtf8Storage() {
        // Writers from both classes are interleaved, so each value's format must match whichever
        // reader reads it back below.
        StringBuilder sb = new StringBuilder();
        StringUtils.writeInt(sb, -123456789);
        Utils.BinaryWriteLong(sb, 0x0123456789abcdefL);
        Utils.BinaryWriteBoolean(sb, true);
        StringUtils.writeSmallInt(sb, 65535);
        StringUtils.writeString(sb, "h\u00e9llo \ud83d\ude00");
        Utils.writeOptionalString(sb, null);
        StringUtils.writeString(sb, "");
        Utils.BinaryWriteBigString(sb, "big");
        StringUtils.writeLongString(sb, null);

        // Saved records go through UTF-8 text storage (GlobalPersistentStorage.setString).
        String stored = new String(sb.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // A one-element array holds the read position, which each reader advances past what it
        // consumed.
        int[] pos = {0};
        assertEquals(-123456789, Utils.BinaryReadInt32(stored, pos));
        assertEquals(0x0123456789abcdefL, StringUtils.readLong(stored, pos));
        assertTrue(StringUtils.readBoolean(stored, pos));
        assertEquals(65535, StringUtils.readSmallInt(stored, pos));
        assertEquals("h\u00e9llo \ud83d\ude00", Utils.BinaryReadSmallStringOrNull(stored, pos));
        // The null written by writeOptionalString reads back as null, while the empty string next
        // to it reads back as "".
        assertNull(StringUtils.readNullableString(stored, pos));
        assertEquals("", StringUtils.readString(stored, pos));
        assertEquals("big", StringUtils.readLongString(stored, pos));
        // The null written by writeLongString reads back as "" through the not-nullable reader.
        assertEquals("", Utils.BinaryReadBigStringNotNullable(stored, pos));
        // Every char of the record is consumed, with nothing left over.
        assertEquals(stored.length(), pos[0]);
    }

    @Test
    public void avatarSlotWrittenAsLengthCharReadsAsNullableString() {
        // AstraAccountsStorage writes this slot by hand: one length char, then the name.
        String data = "" + (char) 10 + "avatar.png" + (char) 0;
        int[] pos = {0};
        assertEquals("avatar.png", StringUtils.readNullableString(data, pos));
        assertNull(StringUtils.readNullableString(data, pos));
    }

    @Test
    public void relativeFileNamesLiveInTheFilesDirectoryThroughWriteRenameRead() throws Exception {
        // GlobalPersistentStorage and PrefStore save to a temporary name, then rename over the file.
        byte[] data = {1, 2, 3, 4, 5};
        // From {1, 2, 3, 4, 5}, the arguments 1 and 3 pick bytes 2, 3 and 4, which readFile
        // returns and GetFileSize counts as 3.
        Utils.FileContentWrite("prefs.tmp", data, 1, 3, 0, false);
        StringUtils.renameFile("prefs.tmp", "prefs.dat");
        assertFalse(Utils.IsFileExist("prefs.tmp"));
        // A relative name resolves inside the application's files directory.
        assertEquals(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "prefs.dat").getPath(),
                StringUtils.getFile("prefs.dat").getPath());
        assertTrue(java.util.Arrays.equals(new byte[] {2, 3, 4}, StringUtils.readFile("prefs.dat")));
        assertEquals(3L, Utils.GetFileSize("prefs.dat"));
        assertTrue(Utils.RemoveFile("prefs.dat"));
        assertFalse(StringUtils.fileExists("prefs.dat"));
    }

    @Test
    public void urlEncodingRoundTripsAndPathParamsUsePercent20() {
        String text = "a b&c=d/\u00fc+%";
        assertEquals(text, Utils.ConvertFromURLEncoding(StringUtils.urlEncode(text)));
        // ConvertToURLEncoding writes a space as "+" and encodeParam writes it as "%20"; both
        // encode ü as its UTF-8 bytes %C3%BC, and &, =, /, + and % as percent codes.
        assertEquals("a+b%26c%3Dd%2F%C3%BC%2B%25", Utils.ConvertToURLEncoding(text));
        assertEquals("a%20b%26c%3Dd%2F%C3%BC%2B%25", StringUtils.encodeParam(text));
        // A null input encodes to "", not to "null".
        assertEquals("", StringUtils.urlEncode(null));
        assertEquals("Group:name", StringUtils.unescape(StringUtils.escape("Group:name")));
        // escape leaves no ":" in its output, and unescape restores the text.
        assertFalse(StringUtils.escape("Group:name").contains(":"));

        Hashtable<String, String> table = new Hashtable<String, String>();
        // The URL's & and = are stored URL-encoded inside the value, and the last assert decodes
        // them back after the base64 trip.
        table.put("urlObject_", Utils.ConvertToURLEncoding("https://h/x?a=1&b=2"));
        table.put("downloadPaused_", "false");
        Hashtable<String, String> back = Utils.ConvertToHashtable(Utils.DecodeBase64(Utils.EncodeBase64(Utils.ConvertFromHashtable(table))));
        assertEquals(table, back);
        assertEquals("https://h/x?a=1&b=2", Utils.ConvertFromURLEncoding(back.get("urlObject_")));
    }

    @Test
    public void xmlEscapingRoundTripsAndResolvesNumericEntities() {
        String text = "<a href=\"x\">Tom & 'Jerry'</a>";
        assertEquals(text, Utils.ConvertFromXML(StringUtils.xmlEscape(text)));
        // The decimal and hex entities each give é, an unknown entity is left as written, and
        // &amp; gives &.
        assertEquals("\u00e9\u00e9 &bogus; &", StringUtils.unescapeXml("&#233;&#xE9; &bogus; &amp;"));
    }

    @Test
    public void serverRecordSerializesWithoutListSeparator() {
        Utils.DNSSRVRecord server = new Utils.DNSSRVRecord("media.example:8443");
        // The domain holds ";" and the token holds ",", yet the saved text has no ";", and both
        // values come back unchanged.
        server.domain = "example;com";
        server.isOurMediaServer = true;
        server.authToken = "t,1";
        String saved = server.serialize();
        assertFalse(saved.contains(";"));

        Utils.DNSSRVRecord back = new Utils.DNSSRVRecord();
        back.deserialize(saved);
        // toString gives back the host:port text the record was built from.
        assertEquals("media.example:8443", back.toString());
        assertEquals("example;com", back.domain);
        assertTrue(back.isOurMediaServer);
        assertEquals("t,1", back.authToken);
        // tokenInvalid was never set, and it comes back false.
        assertFalse(back.tokenInvalid);
    }

    @Test
    public void srvAnswerPicksLowestPriorityThenHighestWeight() {
        // Answer for _impp-media._tcp.ex with two SRV records; the second one wins on weight.
        byte[] msg = {
                0, 1, (byte) 0x81, (byte) 0x80, 0, 1, 0, 2, 0, 0, 0, 0,
                2, 'e', 'x', 0, 0, 33, 0, 1,
                (byte) 0xc0, 12, 0, 33, 0, 1, 0, 0, 0, 60, 0, 11, 0, 10, 0, 1, 0, 80, 2, 'a', '1', (byte) 0xc0, 12,
                (byte) 0xc0, 12, 0, 33, 0, 1, 0, 0, 0, 60, 0, 11, 0, 10, 0, 5, 1, (byte) 0xbb, 2, 'b', '2', (byte) 0xc0, 12,
        };
        // parseSrvAnswer picks a single record from the raw DNS answer; the host and port of that
        // pick are checked.
        Utils.DNSSRVRecord best = Utils.parseSrvAnswer(msg);
        assertEquals("b2.ex", best.host);
        assertEquals(443, best.port);
    }
}
