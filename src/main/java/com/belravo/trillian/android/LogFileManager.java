/*
 * Lists, deletes and sends the log files that LogFile writes, and uploads the logs kept in
 * LogAvCallFile's directory. Send builds one text report per file (reason, file name, device
 * information, then the file content) and hands it to an ArgRunnable through objectValue before
 * calling run. The mail and HTTP paths therefore differ only in that runnable: one opens a mail
 * chooser, the other posts the report to a fixed diagnostics URL on a pooled ConnectionThread.
 * SendLastAvCallLog instead merges every file of its directory into one report, keeps only the
 * head and tail of large files, deletes those files and posts the result the same way.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class LogFileManager {
    private LogFileManager()
    {
    }

    /**
     * Any failure while listing, including a directory that cannot be read, is reported as zero
     * files.
     */
    public static final int GetStoredLogFileCount()
    {
        try {
            String[] arr = GetStoredLogFileFileList();
            return arr.length;
        } catch (Throwable th) {
        }
        return 0;
    }

    public static final String[] GetStoredLogFileFileList()
    {
        // mkdir creates the logs directory when it is missing. listFiles still returns null when
        // the path cannot be listed, and the length access below then throws to the caller.
        File f = new File(LogFile.GetInstance().GetLogFilesPath());
        f.mkdir();
        File [] list = f.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        } );

        Vector<FileInfo> files_lined = new Vector<FileInfo>();
        int list_len = list.length;
        for(int i = 0; i < list_len; ++i)
        {
            FileInfo fi = new FileInfo();
            fi.name = list[i].getName();
            fi.timestamp = list[i].lastModified();
            // Each entry is inserted with AddInDescent using a comparator on last-modified time,
            // so the returned names keep the order that helper maintains.
            Utils.SortUtils.AddInDescent(files_lined, new Comparator<FileInfo>() {
                public int compare(FileInfo lhs, FileInfo rhs) {
                    return Long.compare(lhs.timestamp, rhs.timestamp);
                }
            }, fi);
        }

        Vector<String> res = new Vector<String>();
        int count = files_lined.size();
        for(int i = 0; i < count; ++i)
        {
            res.add(files_lined.get(i).name);
        }

        return res.toArray(new String[res.size()]);
    }

    /**
     * Deletes the logs directory as a whole; failures are ignored.
     */
    public static final void RemoveAllLogFiles()
    {
        try {
            Utils.RemoveDir(LogFile.GetInstance().GetLogFilesPath());
        } catch (Throwable th) {
        }
    }

    /**
     * Null or empty input does nothing. Each name is joined to the logs directory, and a failure
     * on one file is ignored so the remaining files are still removed.
     */
    public static final void RemoveLogFiles(String [] files)
    {
        if(null == files || files.length <= 0)
            return ;
        final String file_path = LogFile.GetInstance().GetLogFilesPath();
        int len = files.length;
        for(int i = 0; i < len; ++i)
        {
            try {
                Utils.RemoveFile(file_path + files[i]);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent with the fixed recipient and subject and a body made of a title
     * line, a blank line and the text. It opens the system chooser, and the "message/rfc822" type
     * steers that chooser toward mail apps.
     */
    private static final void SendOnMail(Context context, String text)
    {
        final String emailTo = "logs@vendor.example";
        final String emailSubject = "Android Log Files";
        final String emailBodyTitle = "Android Log Files:";
        Intent i = new Intent(Intent.ACTION_SEND);
        StringBuilder sb = new StringBuilder(text.length() + 100);
        sb.append(emailBodyTitle);
        sb.append("\n\n");
        sb.append(text);
        sb.append("\n\n");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        i.putExtra(Intent.EXTRA_TEXT, sb.toString());
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        i.setType("message/rfc822");
        context.startActivity(Intent.createChooser(i, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Send_Mail)));
    }

    /**
     * Sorts the caller's array in place, then walks it from the end, so given "a.txt" and "b.txt"
     * the report for "b.txt" is built first. Each file gets its own report and its own chooser,
     * and remove_after deletes each file once it has been read.
     */
    public static final void SendOnMail(final Context context, final String reason, String [] files, final boolean remove_after)
    {
        Arrays.sort(files);
        int i = files.length - 1;
        while(i >= 0)
        {
            final String log_file = files[i];
            // Send fills objectValue with the report text before run is called.
            Send(context, reason, log_file, remove_after, new ArgRunnable(null)
            {
                public final void run() {
                    SendOnMail(context, (String)objectValue);
                }
            });
            i--;
        }
        return;
    }

    /**
     * The shared connection has its pending requests dropped and is resumed once, before any file
     * is queued. Unlike the mail path, the array is not sorted here, only walked from the end.
     */
    public static final void SendOnHttp(final Context context, final String reason, final String [] files, final boolean remove_after)
    {
        final ConnectionThread conn = ConnectionThreadPool.GetInstance().GetConnection();
        conn.ClearAllPendingRequests();
        conn.Resume();
        int i = files.length - 1;
        while(i >= 0)
        {
            final String log_file = files[i];
            Send(context, reason, log_file, remove_after, new ArgRunnable(null)
            {
                public final void run() {
                    try {

                        // The server URL is replaced only when it differs, compared without regard
                        // to case.
                        if(false == Utils.strEqualIgnoreCase(conn.GetServerURL(), "https://diagnostics.example/client/diagnosticlog.php"))
                            conn.SetServerURL("https://diagnostics.example/client/diagnosticlog.php");
                        StringBuilder sb1 = new StringBuilder();
                        final String device_name;
                        {
                            StringBuilder dn = new StringBuilder();
                            int len = files.length;
                            {
                                for(int i = 0; i < len; ++i)
                                {
                                    dn.append(files[i]);
                                    dn.append("; ");
                                }
                            }
                            device_name = dn.toString();
                        }
                        sb1.append("logname=");
                        sb1.append(Utils.ConvertToURLEncoding(device_name));
                        sb1.append("&encoding=url");
                        sb1.append("&log=");
                        // If encoding fails, the log parameter stays empty and the request is
                        // still sent.
                        try	{
                            String base64_content = Utils.EncodeBase64((String) objectValue);
                            sb1.append(Utils.ConvertToURLEncoding(base64_content));
                        } catch (Throwable th) {
                        }
                        // A network failure shows an alert; any response data is accepted without
                        // being read.
                        conn.SendRequest(sb1.toString(), new ConnectionThreadDefaultHandler() {
                            public boolean OnResponseException(ConnectionThread thread, Object req, Object data) {
                                ActivityQueue.ShowAlertDialog(R.string.TEXT__Alert__NetworkError);
                                return true;
                            }
                            public boolean OnResponseData(ConnectionThread thread, int request_id, Object req, String status_string, Vector<String> parameters, InputStream datas) throws Exception {
                                return true;
                            }
                        });
                    } catch (Throwable th) {
                        // Queued requests are dropped, then the error text is shown.
                        try {
                            conn.ClearAllPendingRequests();
                        } catch (Throwable th2) {
                        }
                        ActivityQueue.ShowAlertDialog(th.toString());
                    }
                    return ;
                }
            });
            i--;
        }
    }

    /**
     * Does nothing for a null or empty name. The file is read fully into the report in 40000-char
     * chunks using the platform default charset and closed in the finally block. Only after that
     * is it deleted when remove_after is set, so a read failure keeps the file. runner runs
     * synchronously on the caller's thread, and anything it throws is caught here, shown as an
     * alert and printed.
     */
    public static final void Send(Context context,
                                       String reason,
                                       String name,
                                       boolean remove_after,
                                       ArgRunnable runner)
    {
        /*
            reason: written into the report header before the log content.
         */
        try {
            if(name == null || name.length() <= 0)
                return ;
            final String file_path = LogFile.GetInstance().GetLogFilesPath();
            StringBuilder sb = new StringBuilder();
            sb.append("**************************************************\n");
            sb.append("Reason: \n");
            sb.append(reason);
            sb.append("\n**************************************************\n");
            sb.append("Log File Name: \n");
            sb.append(name);
            sb.append("\n**************************************************\n");
            sb.append(CrashReporter.getInstance().getDeviceInfo());
            sb.append("\n**************************************************\n");

            FileReader r = null;
            try	{
                r = new FileReader(file_path + name);
                char buffer[] = new char[10000 * 4];
                int read = 0;
                while((read = r.read(buffer)) != -1) {
                    sb.append(buffer, 0, read);
                }
            } finally {
                if(r != null)
                    r.close();
            }
            if(remove_after)
                Utils.RemoveFile(file_path + name);
            runner.objectValue = sb.toString();
            runner.run();
        }
        catch(Throwable th)
        {
            ActivityQueue.ShowAlertDialog(th.toString());
            th.printStackTrace();
        }

        return ;
    }

    /**
     * Does nothing unless the account is logged in. LogAvCallFile is switched to its next file
     * before its directory is read. The method then builds a title and a body, appends each file
     * of that directory, deletes the files and posts the report.
     */
    public static final void SendLastAvCallLog(int rating, String addComment, String uid) {
        if(!TrillianAPI.GetInstance().IsAstraLoggedIn())
            return;
        LogAvCallFile.GetInstance().UseNextFile();
        final StringBuilder sb_title = new StringBuilder();
        {
            sb_title.append("[RTC] ");
            sb_title.append(TrillianAPI.GetInstance().GetAstraAccountName());
            sb_title.append(" ");
            // With a rating of 3 the title is "[RTC] name (⭐  ⭐  ⭐)", with stars separated by two
            // spaces; a rating of zero or below gives "()".
            sb_title.append("\u0028");
            for(int i = 0; i < rating; ++i)
            {
                if(i > 0)
                    sb_title.append("  ");
                sb_title.append("\u2B50");
            }
            sb_title.append("\u0029");
            sb_title.append("\n");
        }

        final StringBuilder sb = new StringBuilder();

        {
            sb.append("Trillian for Android");
            sb.append("\n");
            sb.append("Username: ");
            sb.append(TrillianAPI.GetInstance().GetAstraAccountName());
            sb.append("\n");
            sb.append("Version: ");
            sb.append(ResourcesStuff.GetInstance().GetApplicationVersionName());
            sb.append("\n");
        }

        sb.append("-------------------------------------------------\n");

        // The comment section and the uid section each appear only when non-empty, and each is
        // followed by a separator line.
        if(addComment != null && addComment.length() > 0) {
            sb.append(addComment);
            sb.append("\n");
            sb.append("-------------------------------------------------\n");
        }
        if(uid != null && uid.length() > 0) {
            sb.append(uid);
            sb.append("\n");
            sb.append("-------------------------------------------------\n");
        }


        // Keeps the first and the last part of each log file; the content between them is left out
        final Utils.DirIterator diterator = new Utils.DirIterator() {
            // Sizes are in chars: 102400 are read per call, the head and the tail keep up to
            // 204800 each, and the removal marker is printed only for files over 409600. skipFrom
            // is where the kept tail starts; for a 500000-long file it is 295200, and for files of
            // 204800 or less it is 0.
            public final void OnEntry(String full_path, String path, File file) throws IOException
            {
                final long fileSize = file.length();
                int totalRead = 0;
                int read_start_data_taken = 0;
                boolean read_start = true;
                boolean skip_content = false;
                final int MAX_DATA_READ_PER_CALL = 100 * 1024;
                final int MAX_PART_SIZE = 2 * MAX_DATA_READ_PER_CALL;
                final int MAX_LOG_FILE_SIZE = 2 * MAX_PART_SIZE;
                final int skipFrom = (int) Math.max(0, fileSize - MAX_PART_SIZE);
                FileReader r = null;

                try	{
                    sb.append("\n");
                    sb.append("**************************************************\n");
                    sb.append("Log File Name: ");
                    sb.append("\n");
                    sb.append(path);
                    sb.append("\n");
                    sb.append("**************************************************");
                    sb.append("\n\n");

                    r = new FileReader(full_path);

                    final char buffer[] = new char[MAX_DATA_READ_PER_CALL];
                    int read = 0;

                    while((read = r.read(buffer)) != -1) {

                        int skipped_0 = 0;
                        totalRead += read;

                        // Head phase: whole chunks are appended until the running total reaches
                        // 204800. The chunk that reaches it contributes only 204800 minus the
                        // chars already taken, and skipped_0 records where the rest of that chunk
                        // begins; with full 102400 chunks the second one is appended whole and
                        // skipped_0 is 102400.
                        if(read_start) {
                            if(totalRead >= MAX_PART_SIZE) {
                                skipped_0 = MAX_PART_SIZE - read_start_data_taken;
                                if(skipped_0 > 0) {
                                    sb.append(buffer, 0, skipped_0);
                                    read_start_data_taken = 0;
                                    read_start = false;
                                }
                                else {
                                    read_start_data_taken = 0;
                                    read_start = false;
                                    skipped_0 = 0;
                                }

                                if(fileSize > MAX_LOG_FILE_SIZE) { // the middle part of the file is left out
                                    sb.append("\n\n\n--------------- Removed content was here... ---------------\n\n\n");
                                }
                                // From here on, only tail content is appended.
                                skip_content = true;
                            }
                            else {
                                skipped_0 += read;
                                if(skipped_0 > 0) {
                                    sb.append(buffer, 0, skipped_0);
                                    read_start_data_taken += skipped_0;
                                }
                                else {
                                    skipped_0 = 0;
                                }
                            }
                        }

                        // Tail phase for a 500000-char file read in 102400 chunks: the third chunk
                        // ends at 307200, past skipFrom 295200, and started before it, so
                        // should_take is 102400 - 12000 = 90400 and its last 12000 chars are
                        // copied. The fourth and fifth chunks start after skipFrom and are copied
                        // whole. The max with skipped_0 keeps chars already taken for the head
                        // from being appended twice when head and tail overlap, so files up to
                        // 409600 come out whole.
                        if(skipped_0 < read && skip_content && totalRead > skipFrom) {
                            final int skip_end_content = skipFrom;
                            int should_take;
                            int left_to_copy;
                            int to_copy;

                            if(totalRead-read > skip_end_content) {
                                should_take = skipped_0;
                                left_to_copy = read - should_take;
                                to_copy = left_to_copy;
                            }
                            else {
                                should_take = totalRead - skip_end_content;
                                should_take = Math.max(read-should_take, skipped_0);
                                to_copy = read - should_take;
                            }

                            if(to_copy > 0) {
                                sb.append(buffer, should_take, to_copy);
                                read_start_data_taken += to_copy;
                            }

                        }

                    }
                }
                finally {
                    r.close();
                }
            }
        };
        try {
            // Errors while walking the directory are ignored, and whatever was appended so far is
            // still sent.
            Utils.DirIterate(LogAvCallFile.GetInstance().GetLogFilesPath(), false, diterator);
        } catch (Throwable e) {

        }

        // The files are deleted here, before the request is queued, regardless of how the upload
        // turns out.
        LogAvCallFile.GetInstance().RemoveAllFileLogs();

        // Same upload as in SendOnHttp, with the title as the logname and the merged body as the
        // log.
        final ConnectionThread conn = ConnectionThreadPool.GetInstance().GetConnection();
        conn.ClearAllPendingRequests();
        conn.Resume();
        try {

            if(false == Utils.strEqualIgnoreCase(conn.GetServerURL(), "https://diagnostics.example/client/diagnosticlog.php")) {
                conn.SetServerURL("https://diagnostics.example/client/diagnosticlog.php");
            }

            StringBuilder sb1 = new StringBuilder();

            sb1.append("logname=");
            sb1.append(Utils.ConvertToURLEncoding(sb_title.toString()));
            sb1.append("&encoding=url");
            sb1.append("&log=");
            try	{
                String base64_content = Utils.EncodeBase64(sb.toString());
                sb1.append(Utils.ConvertToURLEncoding(base64_content));
            } catch (Throwable th) {
            }
            conn.SendRequest(sb1.toString(), new ConnectionThreadDefaultHandler() {
                public boolean OnResponseException(ConnectionThread thread, Object req, Object data) {
                    ActivityQueue.ShowAlertDialog(R.string.TEXT__Alert__NetworkError);
                    return true;
                }
                public boolean OnResponseData(ConnectionThread thread, int request_id, Object req, String status_string, Vector<String> parameters, InputStream datas) throws Exception {
                    return true;
                }
            });
        } catch (Throwable th) {
            try {
                conn.ClearAllPendingRequests();
            } catch (Throwable th2) {
            }

            ActivityQueue.ShowAlertDialog(th.toString());
        }
    }

    /**
     * Pairs a file name with its last-modified time for sorting in GetStoredLogFileFileList.
     */
    private static class FileInfo
    {
        String name;
        long timestamp;
    }
}
