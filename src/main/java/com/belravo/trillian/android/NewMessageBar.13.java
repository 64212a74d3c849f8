package com.belravo.trillian.android;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {
    private EventListener eventListener_;

    public interface EventListener {
        boolean OnImageAdd();
        void OnNewMessageEditOnFocusChange(boolean hasfocus);
        void OnAudioVideoMessageBeforeSending(String absoluteFileName);
        void OnMessageBeforeSending();
    }

    public static class NewAudioVideoMessageFrameHelperBar extends View {
        public interface EventListener {
            /**
             * These values are passed to OnPlayActionEvent as its actiontype.
             */
            static final int PA_EVENT_StartPlaying = 0;
            static final int PA_EVENT_StopPlaying = 1;
            static final int PA_EVENT_PausePlaying = 2;
            static final int PA_EVENT_ResumePlaying = 3;
            static final int PA_EVENT_Error = 4;

            void OnPlayActionEvent(int actiontype);
            void OnButtonCancelRecordClick();
        }
        private EventListener eventListener_;
        private String fileFullPathWorldReadableForPlaying_;
        private MediaPlayer sharedMediaPlayer_ = null;
        private int audioFilePlayingFillValue_ = 0;
        private int audioFilePlayingLastPositionHack_ = 0;
        private long audioFilePlayingLastPositionTimestampHack_ = 0;

        /**
         * The synchronized lock covers only handing the job to JobThreads; the body runs later on
         * that thread without holding it. A null path returns before anything is touched, so any
         * current playback continues.
         */
        public final synchronized void PlayAudioOblect(final String fileFullPathWorldReadable) {
            JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {
                    // Ignore message without file in it
                    if (null == fileFullPathWorldReadable)
                        return;

                    // Ready to rock and roll
                    fileFullPathWorldReadableForPlaying_ = fileFullPathWorldReadable;

                    try {
                        // Very first clean previously allocated media player object
                        if (null != sharedMediaPlayer_) {
                            // Stop and release are wrapped separately so that an exception from
                            // stop(), thrown in some player states, does not skip release().
                            try {
                                sharedMediaPlayer_.stop();
                            } catch (Throwable t) { }

                            try {
                                sharedMediaPlayer_.release();
                            } catch (Throwable t) { }

                            sharedMediaPlayer_ = null;
                            audioFilePlayingFillValue_ = 0;
                            audioFilePlayingLastPositionTimestampHack_ = 0;
                            audioFilePlayingLastPositionHack_ = 0;

                            // invalidate() must run on the UI thread, and this code runs on a job
                            // thread, so the repaint is posted.
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                }
                            });
                        }

                        // MediaPlayer.create returns null when the file cannot be opened or
                        // prepared, so the next line throws and the outer catch reports
                        // PA_EVENT_Error.
                        sharedMediaPlayer_ = MediaPlayer.create(TrillianApplication.GetTrillianAppInstance(), Uri.parse(fileFullPathWorldReadableForPlaying_));

                        sharedMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                // Cleanup
                                if (null != sharedMediaPlayer_) {
                                    try {
                                        sharedMediaPlayer_.stop();
                                    } catch (Throwable t) { }

                                    try {
                                        sharedMediaPlayer_.release();
                                    } catch (Throwable t) { }

                                    sharedMediaPlayer_ = null;
                                    audioFilePlayingFillValue_ = 0;
                                    audioFilePlayingLastPositionTimestampHack_ = 0;
                                    audioFilePlayingLastPositionHack_ = 0;
                                    fileFullPathWorldReadableForPlaying_ = null;
                                }

                                // Force a new cycle of paint
                                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                    public void run() {
                                        NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                    }
                                });

                                // Listener exceptions are swallowed so they cannot escape into the
                                // MediaPlayer callback.
                                try {
                                    if (null != eventListener_) {
                                        eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_StopPlaying);
                                    }
                                } catch (Throwable t) { }
                            }   // end of part: public void onCompletion(MediaPlayer mp)
                        });     // end of declaration of part: sharedMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener()

                        // The progress fields start at zero before start() so the first repaint
                        // shows no progress.
                        audioFilePlayingFillValue_ = 0;
                        audioFilePlayingLastPositionTimestampHack_ = 0;
                        audioFilePlayingLastPositionHack_ = 0;
                        sharedMediaPlayer_.start();

                        // StartPlaying is only sent after start() returns; if start() throws, the
                        // catch below sends PA_EVENT_Error instead.
                        try {
                            if (null != eventListener_) {
                                eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_StartPlaying);
                            }
                        } catch (Throwable t) { }

                        // Force a new cycle of paint
                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            public void run() {
                                NewAudioVideoMessageFrameHelperBar.this.invalidate();
                            }
                        });
                    } catch (Throwable t) {
                        // Releases a partly set up player and clears the path, so the next toggle
                        // call for the same file starts fresh instead of resuming.
                        try {
                            if (null != sharedMediaPlayer_) {
                                sharedMediaPlayer_.release();
                            }
                        } catch (Throwable t1) { }

                        sharedMediaPlayer_ = null;
                        fileFullPathWorldReadableForPlaying_ = null;
                        try {
                            if (null != eventListener_) {
                                eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_Error);
                            }
                        } catch (Throwable t1) { }
                    }   // end of part: catch (Throwable t)
                }   // public void run()
            });     // JobThreads.Run(new Runnable() {
        }

        /**
         * Does nothing when no player is loaded: no StopPlaying event and no repaint.
         */
        public final void StopAudioObject() {
            JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {

                    try {
                        if (null != sharedMediaPlayer_) {
                            try {
                                sharedMediaPlayer_.stop();
                            } catch (Throwable t) { }
                            try {
                                sharedMediaPlayer_.release();
                            } catch (Throwable t) { }
                            sharedMediaPlayer_ = null;
                            audioFilePlayingFillValue_ = 0;
                            audioFilePlayingLastPositionTimestampHack_ = 0;
                            audioFilePlayingLastPositionHack_ = 0;
                            fileFullPathWorldReadableForPlaying_ = null;

                            try {
                                if (null != eventListener_) {
                                    eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_StopPlaying);
                                }
                            } catch (Throwable t1) { }

                            // Force a new cycle of paint
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                }
                            });
                        }
                    } catch (Throwable t) { }
                }   // public void run()
            });     // JobThreads.Run(new Runnable() {
        }

        public final boolean IsPlayingAudioObject() {
            boolean result = false;
            try {
                // The field is read once into a local, so another thread clearing it after the
                // null check cannot cause a NullPointerException. isPlaying() on a released player
                // throws, and that is reported as false.
                MediaPlayer mediaPlayer = sharedMediaPlayer_;
                result = null != mediaPlayer && mediaPlayer.isPlaying();
            } catch (Throwable t) { }
            return result;
        }

        /**
         * The same path, compared ignoring case, with a loaded player toggles pause and resume.
         * Any other path replaces the current playback.
         */
        public final void PlayStopPauseAudioObjectAction(final String fileFullPathWorldReadableForPlaying) {
            JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {
                    // Same file already loaded: toggle pause/resume
                    if (null != sharedMediaPlayer_ && Utils.strEqualIgnoreCase(fileFullPathWorldReadableForPlaying_, fileFullPathWorldReadableForPlaying)) {
                        try {
                            if (sharedMediaPlayer_.isPlaying()) {
                                sharedMediaPlayer_.pause();
                                // Pausing clears the position fields, while resuming leaves them
                                // as they are.
                                audioFilePlayingLastPositionTimestampHack_ = 0;
                                audioFilePlayingLastPositionHack_ = 0;

                                try {
                                    if (null != eventListener_) {
                                        eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_PausePlaying);
                                    }
                                } catch (Throwable t1) { }

                                // Force a new cycle of paint
                                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                    public void run() {
                                        NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                    }
                                });
                            } else {
                                sharedMediaPlayer_.start();

                                try {
                                    if (null != eventListener_) {
                                        eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_ResumePlaying);
                                    }
                                } catch (Throwable t1) { }

                                // Force a new cycle of paint
                                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                    public void run() {
                                        NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                    }
                                });
                            }
                        } catch (Throwable t) { }
                    } else {
                        // This schedules a further job rather than playing inside this one.
                        PlayAudioOblect(fileFullPathWorldReadableForPlaying);
                    }
                }   // public void run()
            });     // JobThreads.Run(new Runnable() {
        }
    }
}
