package com.belravo.trillian.android;

import androidx.annotation.Keep;

@Keep
public class CallLogFile {
    private static LogFileHelper singleton_;

    private CallLogFile() {
    }

    /**
     * Lazily creates the shared call log. The path is set once MediaFileCache reports storage, and it
     * is retried on every call until then.
     */
    public static LogFileHelper GetInstance() {
        if (singleton_ == null) {
            singleton_ = new LogFileHelper("LOG_NAME__AV_CALLS_LOG", false, true, false, "AVCallStuff", false);
            singleton_.SetLoggedMode(true);
        }
        if (singleton_.GetLogFilesPath() == null && MediaFileCache.getBasePath() != null) {
            singleton_.SetLogFilesPath(MediaFileCache.getBasePath() + "logs_av_calls/");
        }
        return singleton_;
    }
}
