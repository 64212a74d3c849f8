/*
 * Collects diagnostic log text and posts it as a form request through a ConnectionThread taken
 * from ConnectionPool. sendAvCallLog builds a header plus a head and tail excerpt of each
 * audio/video call log file, removes those files, then posts once. sendLogFiles goes through the
 * given names from last to first and uses readLogFile to load each file under a reason header.
 * Each file is posted as its own request, tagged with its position. deleteFiles and
 * getLogFileNames manage the .txt files in the general log directory. Every post sends logname,
 * encoding and log fields, and failures are reported through ActivityQueue messages or a dialog.
 */
package com.belravo.trillian.android;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Comparator;
import java.util.Vector;

public abstract class LogFileUtils {
    /**
     * Sends nothing unless the Astra account is logged in. The header lists the account name with
     * one marker character per restart; for example, 3 restarts gives three markers separated by
     * two spaces each.
     */
    public static final void sendAvCallLog(int numRestarts, final String callId, final String errorDetails) {
        if (!TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            return;
        }
        // Moves logging to the next file before the existing files are read.
        LogAvCallFile.GetInstance().UseNextFile();
        StringBuilder logFileNameBld = new StringBuilder();
        logFileNameBld.append("[RTC] " + TrillianAPI.GetInstance().GetAstraAccountName() + " (");
        for (int i = 0; i < numRestarts; ++i) {
            if (i > 0) {
                logFileNameBld.append("  ");
            }
            logFileNameBld.append("\u2b50");
        }
        logFileNameBld.append(")\n");
        // The log name is captured as a string here because the same builder is cleared and reused
        // below.
        final String logFileName = logFileNameBld.toString();
        // log is the same builder as logFileNameBld, so after setLength(0) everything appended to
        // either name makes up the request body.
        final StringBuilder log = logFileNameBld;
        logFileNameBld.setLength(0);
        logFileNameBld.append("Trillian for Android\nUsername: " + TrillianAPI.GetInstance().GetAstraAccountName() + "\n" + "Version: " + ThemeResources2.getInstance().getAppVersion() + "\n");
        logFileNameBld.append("-------------------------------------------------\n");
        if (callId != null && callId.length() > 0) {
            logFileNameBld.append(callId);
            logFileNameBld.append("\n-------------------------------------------------\n");
        }
        if (errorDetails != null && errorDetails.length() > 0) {
            logFileNameBld.append(errorDetails);
            logFileNameBld.append("\n-------------------------------------------------\n");
        }
        try {
            // Each file visit appends to log; any exception while reading shows a message and
            // returns before the files are removed or anything is sent.
            StringUtils.forEachLogFile(LogAvCallFile.GetInstance().GetLogFilesPath(), false, new StringUtils.LogFileCallback(){

                // Appends the first 200 KB and the last 200 KB of the file, marking the gap when content was skipped
                @Override
                public void visit(String logFilePath, String fileName, File fileHandle) throws IOException {
                    Reader reader = null;
                    try {
                        log.append("\n**************************************************\n");
                        log.append("Log File Name: \n");
                        log.append(fileName);
                        log.append("\n**************************************************\n\n");
                        long fileSize = fileHandle.length();
                        // Character position where the last 200 KB starts; 0 for files of 200 KB
                        // or less, so such a file is copied whole by the head branch alone.
                        int tailStart = (int)Math.max(0L, fileSize - 204800L);
                        reader = new FileReader(logFilePath);
                        char[] buffer = new char[102400];
                        boolean copyingHead = true;
                        int totalRead = 0;
                        int copiedCount = 0;
                        boolean copyingTail = false;
                        while (true) {
                            int read = reader.read(buffer);
                            if (read == -1) {
                                return;
                            }
                            totalRead += read;
                            int copiedFromChunk;
                            if (copyingHead) {
                                // The head ends in this chunk: only 204800 - copiedCount
                                // characters are taken from it. For example, with 102400-character
                                // chunks, the second chunk completes the head exactly and is
                                // copied in full.
                                if (totalRead >= 204800) {
                                    copiedFromChunk = 204800 - copiedCount;
                                    if (copiedFromChunk > 0) {
                                        log.append(buffer, 0, copiedFromChunk);
                                    } else {
                                        copiedFromChunk = 0;
                                    }
                                    // The gap marker is written only when the file exceeds 409600,
                                    // the combined head and tail size, since only then is content
                                    // skipped.
                                    if (fileSize > 409600L) {
                                        log.append("\n\n\n--------------- Removed content was here... ---------------\n\n\n");
                                    }
                                    copyingTail = true;
                                    copyingHead = false;
                                    copiedCount = 0;
                                } else if (read > 0) {
                                    log.append(buffer, 0, read);
                                    copiedCount += read;
                                    copiedFromChunk = read;
                                } else {
                                    copiedFromChunk = 0;
                                }
                            } else {
                                copiedFromChunk = 0;
                            }
                            // Copies tail characters from this chunk that the head did not take;
                            // starting at least at copiedFromChunk keeps head and tail from
                            // overlapping.
                            if (copiedFromChunk < read && copyingTail && totalRead > tailStart) {
                                int tailCount;
                                if (totalRead - read > tailStart) {
                                    tailCount = read - copiedFromChunk;
                                    if (tailCount <= 0) {
                                        continue;
                                    }
                                    log.append(buffer, copiedFromChunk, tailCount);
                                } else {
                                    // The tail starts partway through this chunk. For example,
                                    // with a 500000-character file, tailStart is 295200; the chunk
                                    // ending at 307200 starts copying at offset 90400, giving
                                    // 12000 characters. The two later chunks add 102400 and 90400,
                                    // for 204800 in all.
                                    int tailOffset = Math.max(read - (totalRead - tailStart), copiedFromChunk);
                                    tailCount = read - tailOffset;
                                    if (tailCount <= 0) {
                                        continue;
                                    }
                                    log.append(buffer, tailOffset, tailCount);
                                }
                                copiedCount += tailCount;
                            }
                        }
                    }
                    finally {
                        reader.close();
                    }
                }
            });
        }
        catch (Throwable t1) {
            ActivityQueue.showMessage(t1.toString());
            return;
        }
        // The log files are deleted once their text is in memory, before the request is sent.
        LogAvCallFile.GetInstance().RemoveAllFileLogs();
        ConnectionThread connectionThread = ConnectionPool.getInstance().acquire();
        connectionThread.clearQueues();
        connectionThread.resume();
        try {
            String requestUrl = "https://logs.example/client/diagnosticlog.php";
            // The pooled connection may have a different base URL from earlier use, so it is reset
            // only when it differs.
            if (!StringUtils.equalsIgnoreCase(connectionThread.getBaseUrl(), requestUrl)) {
                connectionThread.setBaseUrl(requestUrl);
            }
            String httpData = "logname=" + StringUtils.urlEncode(logFileName) + "&encoding=url";
            httpData = httpData + "&log=";
            try {
                // If encoding fails, the request is still sent with an empty log field.
                httpData = httpData + StringUtils.urlEncode(StringUtils.encodeValue(log.toString()));
            }
            catch (Throwable t2) {}
            connectionThread.sendPlainRequest(httpData, new SslCertificateHandler(){

                @Override
                public boolean onError(ConnectionThread connection, Object errorObj, Object context) {
                    // A failed request shows a dialog; a response of any status is accepted
                    // silently.
                    ActivityQueue.showDialog(ResourceIds4.diagnosticLogSendFailed);
                    return true;
                }

                @Override
                public boolean onResponse(ConnectionThread connection, int statusCode, Object endpoint, String headers, Vector cookies, InputStream stream) {
                    return true;
                }
            });
            return;
        }
        catch (Throwable t2) {
            try {
                // Clears the connection's queues after a failure, then reports the error as a
                // message.
                connectionThread.clearQueues();
            }
            catch (Throwable throwable) {}
            ActivityQueue.showMessage(t2.toString());
        }
    }

    /**
     * All files share one connection. They are processed from the last name to the first, and each
     * file is read, optionally deleted and posted as a separate request. An empty array sends
     * nothing, but the connection is still taken and resumed.
     */
    public static final void sendLogFiles(final Context context, final String reason, final String[] logFileNames, boolean delete) {
        final ConnectionThread connectionThread = ConnectionPool.getInstance().acquire();
        connectionThread.clearQueues();
        connectionThread.resume();
        for (int i = logFileNames.length - 1; i >= 0; --i) {
            final int currentIndex = i;
            // readLogFile calls this Runnable directly once the file text is built, so each post
            // is issued before the next file is read.
            LogFileUtils.readLogFile(context, reason, logFileNames[i], delete, new ArgRunnable(null){

                @Override
                public final void run() {
                    try {
                        String requestUrl = "https://logs.example/client/diagnosticlog.php";
                        if (!StringUtils.equalsIgnoreCase(connectionThread.getBaseUrl(), requestUrl)) {
                            connectionThread.setBaseUrl(requestUrl);
                        }
                        String httpData = "";
                        StringBuilder allNamesBld = new StringBuilder();
                        for (int j = 0; j < logFileNames.length; ++j) {
                            allNamesBld.append(logFileNames[j]).append("; ");
                        }
                        // With several files, each request name is prefixed by its send position.
                        // For names a, b and c, c goes first as "Begin_a; b; c; ", b as "1_a; b;
                        // c; " and a as "End_a; b; c; ". A single file gets no prefix.
                        if (logFileNames.length > 1) {
                            if (logFileNames.length - 1 - currentIndex == 0) {
                                allNamesBld.insert(0, "Begin_");
                            } else if (logFileNames.length - 1 - currentIndex == logFileNames.length - 1) {
                                allNamesBld.insert(0, "End_");
                            } else {
                                allNamesBld.insert(0, logFileNames.length - 1 - currentIndex + "_");
                            }
                        }
                        httpData = httpData + "logname=" + StringUtils.urlEncode(allNamesBld.toString()) + "&encoding=url";
                        httpData = httpData + "&log=";
                        try {
                            // objectValue holds the header and file text set by readLogFile; if
                            // encoding fails, the log field is sent empty.
                            httpData = httpData + StringUtils.urlEncode(StringUtils.encodeValue((String)this.objectValue));
                        }
                        catch (Throwable t2) {}
                        connectionThread.sendPlainRequest(httpData, new SslCertificateHandler(){

                            @Override
                            public boolean onError(ConnectionThread connection, Object errorObj, Object context) {
                                ActivityQueue.showDialog(ResourceIds4.diagnosticLogSendFailed);
                                return true;
                            }

                            @Override
                            public boolean onResponse(ConnectionThread connection, int statusCode, Object endpoint, String headers, Vector cookies, InputStream stream) {
                                return true;
                            }
                        });
                        return;
                    }
                    catch (Throwable t1) {
                        try {
                            connectionThread.clearQueues();
                        }
                        catch (Throwable throwable) {}
                        ActivityQueue.showMessage(t1.toString());
                        return;
                    }
                }
            });
        }
    }

    /**
     * Does nothing for a null or empty name. Otherwise it builds a header with the reason, the
     * file name and the device info, appends the whole file read in 40000-character chunks, and
     * then passes the text to argRunnable on the calling thread. Any failure, including a missing
     * file, shows a message, and argRunnable is not run.
     */
    public static final void readLogFile(Context context, String reason, String logFileName, boolean delete, ArgRunnable argRunnable) {
        try {
            if (logFileName != null && logFileName.length() > 0) {
                String logFilesPath = LogFile.GetInstance().GetLogFilesPath();
                String crashDetails = CrashReporter.getInstance().getDeviceInfo();
                StringBuilder log = new StringBuilder();
                log.append("**************************************************\n");
                log.append("Reason: \n");
                log.append(reason);
                log.append("\n**************************************************\n");
                log.append("Log File Name: \n");
                log.append(logFileName);
                log.append("\n**************************************************\n");
                log.append(crashDetails);
                log.append("\n**************************************************\n");
                Reader reader = null;
                try {
                    String logFile = logFilesPath + logFileName;
                    reader = new FileReader(logFile);
                    char[] buffer = new char[40000];
                    int read = reader.read(buffer);
                    while (read != -1) {
                        log.append(buffer, 0, read);
                        read = reader.read(buffer);
                    }
                }
                finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                // Deletion happens only after the whole file has been read, and before the
                // callback runs.
                if (delete) {
                    StringUtils.deleteFile(logFilesPath + logFileName);
                }
                argRunnable.objectValue = log.toString();
                argRunnable.run();
            }
        }
        catch (Throwable t) {
            ActivityQueue.showMessage(t.toString());
            t.printStackTrace();
        }
    }

    /**
     * Each file is deleted independently, so a failure on one does not stop the rest; a null or
     * empty array does nothing.
     */
    public static final void deleteFiles(String[] fileNames) {
        if (fileNames != null && fileNames.length > 0) {
            String logPath = LogFile.GetInstance().GetLogFilesPath();
            for (int i = 0; i < fileNames.length; ++i) {
                try {
                    StringUtils.deleteFile(logPath + fileNames[i]);
                }
                catch (Throwable throwable) {}
            }
        }
    }

    public static final String[] getLogFileNames() {
        File logsDir = new File(LogFile.GetInstance().GetLogFilesPath());
        // Creates the log directory if it does not exist, so the listing below has a directory to
        // read.
        logsDir.mkdir();
        File[] files = logsDir.listFiles(new FilenameFilter(){

            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(".txt");
            }
        });
        Vector<LogFileEntry> sortedFiles = new Vector<LogFileEntry>();
        File[] arrfile = files;
        int n = files.length;
        for (int i = 0; i < n; ++i) {
            File f = arrfile[i];
            LogFileEntry entry = new LogFileEntry();
            entry.name = f.getName();
            entry.lastModified = f.lastModified();
            // The comparator orders entries by last-modified time, with older files before newer
            // ones.
            StringUtils.SortedList.insertSorted(sortedFiles, new Comparator<LogFileEntry>(){

                @Override
                public int compare(LogFileEntry a, LogFileEntry b) {
                    return Long.compare(a.lastModified, b.lastModified);
                }
            }, entry);
        }
        Vector<String> sortedNames = new Vector<String>();
        for (LogFileEntry entry : sortedFiles) {
            sortedNames.add(entry.name);
        }
        return sortedNames.toArray(new String[sortedNames.size()]);
    }

    /**
     * Pairs a file name with its modification time so the names can be ordered by age.
     */
    private static class LogFileEntry {
        String name;
        long lastModified;

        private LogFileEntry() {
        }
    }

}
