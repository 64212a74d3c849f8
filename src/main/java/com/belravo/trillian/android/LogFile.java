/*
 * Buffers timestamped log lines in memory and writes them out to numbered text files under the
 * profile's logs directory. One shared instance holds the buffer, the current base file path and a
 * save counter. Write formats a line only while logged mode is on, masks sensitive query
 * arguments, and flushes once the buffer passes its entry limit. SaveToFile turns the buffer into
 * the next numbered file for the current base path, and UseNextFile saves first and then starts a
 * fresh base path named from the current time. Write, SaveToFile, UseNextFile and SetLoggedMode
 * are synchronized on the instance, so writes, saves and file switches do not interleave.
 */
package com.belravo.trillian.android;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFile {
    public static final int MAX_LOG_ENTRY_SIZE_IN_CHARS = 10000;

    /**
     * Buffered-line count above which Write flushes the buffer to disk, which keeps memory use
     * bounded between explicit saves.
     */
    private static final int MAX_ENTRIES_NUMBER = 100000;

    /**
     * Base path without suffix, which GetFileName extends with the save counter. It is null when
     * no profile directory is available, and SaveToFile then tries to build it again.
     */
    private String FILE_PATH;
    /**
     * Number of saves made into the current base path. UseNextFile resets it, and it is
     * incremented before each file is named, so each save lands in a new file.
     */
    private int POSTFIX_NUM = 0;

    /**
     * Formatted lines waiting to be written; SaveToFile and UseNextFile empty it.
     */
    private Vector<String> entries_;

    private static LogFile singelton_ = null;

    private LogFile()
    {
        entries_ = new Vector<String>();
    }

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static LogFile GetInstance()
    {
        if(singelton_ == null)
            singelton_ = new LogFile();
        return singelton_;
    }

    /**
     * The save runs under the old path first, so buffered lines go to the file they were written
     * for. The clear at the end drops whatever SaveToFile left behind, which happens when logged
     * mode is off or no path could be built.
     */
    public synchronized void UseNextFile()
    {
        SaveToFile();
        POSTFIX_NUM = 0;
        // When no profile directory is available the path stays null, and SaveToFile retries
        // building it on its next call.
        if(AstraAccountProfile.GetTrillianDir() != null)
            FILE_PATH =  AstraAccountProfile.GetTrillianDir() + "logs/" + "log_" + Utils.FixFileName(android.text.format.DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString());
        else
            FILE_PATH = null;
        entries_.removeAllElements();
    }

    public static String GetLogFilesPath()
    {
        return AstraAccountProfile.GetTrillianDir() + "logs/";
    }

    /**
     * Deletes the whole logs directory; any failure is ignored.
     */
    public static void RemoveAllFileLogs()
    {
        String path = GetLogFilesPath();
        try {
            Utils.RemoveDir(path);
        } catch (Throwable th) {
        }
    }

    /**
     * Time of the previous entry in milliseconds, zero before the first one; it is used to print
     * the gap between consecutive entries.
     */
    private long lastMsgTime_ = 0;
    /**
     * These formatters are only used inside the synchronized Write, since DateFormat instances are
     * not safe for concurrent use.
     */
    private DateFormat dateFormat_ = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private DateFormat timeFormat_ = DateFormat.getTimeInstance(DateFormat.LONG);

    private boolean loggedMode_ = false;

    public boolean IsInLoggedMode()
    {
        return loggedMode_;
    }

    /**
     * UseNextFile runs before the flag changes. When logging is turned off the flag is still true,
     * so the buffer is saved. When it is turned on the flag is still false, so SaveToFile does
     * nothing and any old buffered lines are discarded before the new file starts.
     */
    public synchronized void SetLoggedMode(boolean new_val)
    {
        if(new_val != loggedMode_)
        {
            UseNextFile();
        }
        loggedMode_ = new_val;
    }

    public synchronized void Write(String msg)
    {
        Write(new String[]{msg});
    }
    public synchronized void Write(String msg1, String msg2)
    {
        Write(new String[]{msg1, msg2});
    }
    public synchronized void Write(String msg1, String msg2, String msg3)
    {
        Write(new String[]{msg1, msg2, msg3});
    }
    public synchronized void Write(String msg1, String msg2, String msg3, String msg4)
    {
        Write(new String[]{msg1, msg2, msg3, msg4});
    }
    public synchronized void Write(String msg1, String msg2, String msg3, String msg4, String msg5)
    {
        Write(new String[]{msg1, msg2, msg3, msg4, msg5});
    }
    public synchronized void Write(String msg1, String msg2, String msg3, String msg4, String msg5, String msg6)
    {
        Write(new String[]{msg1, msg2, msg3, msg4, msg5, msg6});
    }

    /**
     * Each element of the caller's array is replaced in place by its masked form, and null becomes
     * an empty string. A line holds the gap since the previous entry, the date, the time, the
     * current thread padded to 30 characters, then the messages joined with no separator, ending
     * in CRLF.
     */
    public synchronized void Write(String msgs[])
    {
        final long msec = System.currentTimeMillis();
        try {
            if(!IsInLoggedMode())
                return ;
            if(msgs == null || msgs.length <= 0)
                return ;
            final int msgs_len = msgs.length;
            for(int i = 0; i < msgs_len; ++i)
            {
                final String val = msgs[i];
                msgs[i] = FixStringToRemovePlainTextPasswords(val);
                if(msgs[i] == null)
                    msgs[i] = "";
            }
            // Gap to the previous entry: a previous entry at 1000 ms and this one at 1250 ms gives
            // 250, and the first entry prints 0.
            long lastMsg_dt = lastMsgTime_;
            if(lastMsg_dt != 0)
            {
                lastMsg_dt = msec - lastMsg_dt;
                lastMsgTime_ = lastMsg_dt;
            }
            // Initial capacity is 10 plus the message lengths; the builder grows past it for the
            // fixed header fields.
            int sb_len = 10;
            for(int i = 0; i < msgs_len; ++i)
                sb_len += msgs[i].length();
            final StringBuilder sb = new StringBuilder(sb_len);
            sb.append("");
            sb.append(String.format("% 4d", lastMsg_dt));
            sb.append("    ");
            sb.append(dateFormat_.format(new Date(msec)));
            sb.append("  ");
            sb.append(timeFormat_.format(new Date(msec)));
            sb.append("    ");
            sb.append(String.format("%30s", Thread.currentThread().toString()));
            sb.append("    ");
            for(int i = 0; i < msgs_len; ++i)
                sb.append(msgs[i]);
            sb.append("\r\n");
            lastMsgTime_ = msec;
            entries_.addElement(sb.toString());
            // Flushes once the buffer holds more than 100000 lines, that is, on the 100001st.
            if(entries_.size() > MAX_ENTRIES_NUMBER)
                SaveToFile();
        } catch (Throwable th) {
            // A short exception line is buffered instead, so the failure shows up in the log;
            // errors while doing that are ignored.
            try {
                lastMsgTime_ = msec;
                entries_.addElement("LogFile.Write: Exception: " + th.toString() + "\r\n");
                if(entries_.size() > MAX_ENTRIES_NUMBER)
                    SaveToFile();
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * With counter 2 and base path P this gives P + "___2____.txt"; a counter of zero or below
     * gives P + "_.txt".
     */
    private String GetFileName()
    {
        String fileName = null;
        if(POSTFIX_NUM <= 0)
            fileName = FILE_PATH + "_.txt";
        else
            fileName = FILE_PATH + "___" + POSTFIX_NUM + "____.txt";
        return fileName;
    }

    /**
     * Writes only when logged mode is on and lines are buffered. The counter is bumped before
     * naming, so the first save after UseNextFile goes to the "___1____" file, the next to
     * "___2____", and so on.
     */
    public synchronized void SaveToFile()
    {
        try
        {
            if(!IsInLoggedMode())
                return ;
            if(entries_.isEmpty())
                return ;
            if(FILE_PATH == null && AstraAccountProfile.GetTrillianDir() != null)
                FILE_PATH =  AstraAccountProfile.GetTrillianDir() + "logs/" + "log_" + Utils.FixFileName(android.text.format.DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString());
            if(FILE_PATH == null)
                return ;
            POSTFIX_NUM++;
            final String fileName = GetFileName();
            StringBuilder sb = new StringBuilder();
            final int entries_len = entries_.size();
            for(int i = 0; i < entries_len; ++i)
                sb.append(entries_.elementAt(i));
            // The buffer is emptied before the write, so if the write throws, the catch below
            // swallows it and those lines are not kept.
            entries_.removeAllElements();
            Utils.FileContentWrite(fileName, sb.toString().getBytes(), false);
        }
        catch(Throwable th)
        {
        }
    }

    /**
     * Runs one regex per listed argument name, matching the name, optional digits, "=" and the
     * value up to the next "&" or whitespace, and replaces each match with the bare name followed
     * by "=*". For example, "&password=abc&x=1" becomes "&password=*&x=1", and "&msg2=hi there"
     * becomes "&msg=* there". A name matches only when digits or "=" follow it directly, so "&ap"
     * leaves "&apple=1" alone. Null input returns null.
     */
    public String FixStringToRemovePlainTextPasswords(String log_content)
    {
        if(log_content == null)
            return null;
        final String [] args_to_remove_to_protect_sensetive_data = new String [] {
                "&avatar",
                "&image",
                "&data",
                "&thumbnail",
                "&mediadata",
                "&mediathumbnail",
                "&xpassword",
                "&password",
                "&ap",
                "&url",
                "&content",
                "&headers",
                "&statusmsg",
                "&history",
                "&xml",
                "&gender",
                "&firstname",
                "&middlename",
                "&lastname",
                "&month",
                "&day",
                "&year",
                "&country",
                "&phone",
                "&msg",
                "&messages",
                "&statusmsg",
                "&awaymsg",
                "&nsdata",
                "&info",
                "&phones",
                "&salt",
                "&digest",
                "&rounds"
        };
        int i = 0;
        int size = args_to_remove_to_protect_sensetive_data.length;
        while(i < size)
        {
            final String arg = args_to_remove_to_protect_sensetive_data[i];
            Pattern pattern = Pattern.compile(arg + "[0-9]*=[^&\\s]*");

            // get a matcher object
            Matcher matcher = pattern.matcher(log_content);
            log_content = matcher.replaceAll(arg + "=" + "*");
            ++i;
        }

        return log_content;
    }
}
