/*
 * Lazily builds one shared log helper for audio/video call logs in logged mode, and points it at a
 * logs_av_calls folder under the media cache base path once that path is known.
 */
package com.belravo.trillian.android;

import androidx.annotation.Keep;

@Keep
public class LogAvCallFile {

	private static LogFileHelper singelton_;

	private LogAvCallFile() {
	}

	public static LogFileHelper GetInstance() {
		if (singelton_ == null) {
			singelton_ = new LogFileHelper("LOG_NAME__AV_CALLS_LOG", false, true, false, "AVCallStuff", false);
			singelton_.SetLoggedMode(true);
		}

		if (singelton_.GetLogFilesPath() == null && MediaFileCache.getBasePath() != null) {
			singelton_.SetLogFilesPath(MediaFileCache.getBasePath() + "logs_av_calls/");
		}
		return singelton_;
	}

}
