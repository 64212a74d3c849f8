package com.belravo.trillian.android;

import java.io.File;
import java.util.Vector;

/**
 * A log of its own (the call log), kept like LogFile: lines are buffered while logged mode is on
 * and written to a numbered file in its own folder, which stays unset (null) until the owner knows
 * the storage path.
 */
public class LogFileHelper {
	private static final int MAX_ENTRIES_NUMBER = 100000;

	private String logFilesPath;
	private String filePath;
	private int postfixNum = 0;
	private boolean loggedMode = false;
	private final Vector<String> entries = new Vector<String>();

	public LogFileHelper(String name, boolean unused1, boolean unused2, boolean unused3, String tag, boolean unused4) {
	}

	public String GetLogFilesPath() {
		return logFilesPath;
	}

	public void SetLogFilesPath(String path) {
		logFilesPath = path;
		filePath = null;
	}

	/** Like LogFile: the buffer goes to a new file whenever the mode changes. */
	public void SetLoggedMode(boolean value) {
		if (value != loggedMode)
			UseNextFile();
		loggedMode = value;
	}

	public synchronized void Write(String msg) {
		if (!loggedMode)
			return;
		entries.addElement(System.currentTimeMillis() + "    " + Thread.currentThread().getName() + "    "
				+ LogFile.GetInstance().FixStringToRemovePlainTextPasswords(msg == null ? "" : msg) + "\r\n");
		if (entries.size() > MAX_ENTRIES_NUMBER)
			SaveToFile();
	}

	public synchronized void SaveToFile() {
		try {
			if (!loggedMode || entries.isEmpty() || logFilesPath == null)
				return;
			if (filePath == null)
				filePath = logFilesPath + "log_" + Utils.FixFileName(android.text.format.DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString());
			postfixNum++;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < entries.size(); ++i)
				sb.append(entries.elementAt(i));
			entries.removeAllElements();
			new File(logFilesPath).mkdirs();
			Utils.FileContentWrite(filePath + "___" + postfixNum + "____.txt", sb.toString().getBytes(), false);
		} catch (Throwable th) {
		}
	}

	/** Saves what is buffered and starts a new file set. */
	public synchronized void UseNextFile() {
		SaveToFile();
		postfixNum = 0;
		filePath = null;
		entries.removeAllElements();
	}

	public synchronized void RemoveAllFileLogs() {
		entries.removeAllElements();
		if (logFilesPath != null)
			Utils.RemoveDir(logFilesPath);
	}
}
