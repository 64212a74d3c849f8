package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedInputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {
    public static interface EventListener {
        public boolean OnImageAdd();
        public void OnAudioVideoMessageBeforeSending(String outputFile);
        public void OnNewMessageEditOnFocusChange(boolean hasFocus);
        public void OnMessageBeforeSending();
    }

    private EventListener eventListener_;

    /**
     * A preview bitmap, plus whether a video preview shows an actual frame.
     */
    private static class FilePreviewThumbnailInfo {
        Bitmap bmp;
        boolean isVideoThumbnailSetToRealVideoFrame = false;
    }

    private static Bitmap GetFileThumbnail(String path) {
        try {
            final int thumbnailResolution = 128;

            String mimeType = Utils.GetMimeType(path);
            mimeType = (mimeType != null && mimeType.length() > 0)?mimeType:"*/*";

            Drawable fileIcon = Utils.GetSystemAppIconForFile(path);

            if (Utils.strEqualIgnoreCase(mimeType, "*/*") || fileIcon == null)
                fileIcon = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawable(R.drawable.ic_insert_drive_file_white_48dp), ThemeUI.GetTintColorStateListForMainColor(0xFF0080E0));

            final Bitmap bmp = Utils.CreateBitmapOptimal(thumbnailResolution, thumbnailResolution, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bmp);

            if (fileIcon != null) {
                fileIcon.setBounds(0, 0, thumbnailResolution, thumbnailResolution);
                fileIcon.draw(c);
            }

            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Files queued for sending, per contact. Entries are added on the UI thread inside a lock on
     * this map.
     */
    private final static Hashtable<String, Vector<SendingFileInfo>> sendingFileInfoContactToList_ = new Hashtable<String, Vector<SendingFileInfo>>();

    /**
     * Pre-incremented before use, so the first id handed out is 2.
     */
    private static int sendingFileInfoListID_ = 1;

    private static final class SendingFileInfo {
        Uri uriToDeleteOnCancel;

        String path;
        String mimeType;
        String fileDisplayName;
        String httpLink;

        Bitmap bmp;

        ExoPlayer   video_exoPlayer;

        int id;

        boolean isVideoThumbnailSetToRealVideoFrame = false;
        boolean shouldSendHttpLinkIfHave = false;

        /**
         * stop and release are guarded separately, so a failing stop still lets release run. The
         * player is cleared afterwards, so a second call does nothing.
         */
        void Release()
        {
            try {
                if (video_exoPlayer != null)
                    video_exoPlayer.stop();
            } catch (Throwable e) {
            }

            try {
                if (video_exoPlayer != null)
                    video_exoPlayer.release();
            } catch (Throwable e) {
            }

            video_exoPlayer = null;
        }
    }

    /**
     * Checks a picked or captured file, optionally copies it into the image cache, builds a
     * preview on the looper, then adds it to the contact's send list on the UI thread. Every
     * failure ends in a toast or a log line; nothing is thrown to the caller.
     */
    public static final void AddSendingOfFileElementRequest(final NewMessageBar mb, final MessageWindows.MessageWindow wnd, final Uri fileUri, final String filePathParam, final String httpLinkForFile, final boolean copyFileToCache, boolean runOnLooper, final Uri fileUriToDeleteOnCancelParam, final boolean isCamerSource) {
        final Runnable run = new Runnable() {
            public void run() {
                String path = filePathParam;
                String realPathOrig_mimeType = null;

                // Nothing to do when neither a path nor a uri was given.
                if (path == null && fileUri == null)
                    return;

                if (path == null) {
                    // When no real path can be resolved, the uri string itself serves as the path.
                    path = getRealPathFromURI(fileUri);

                    if (path == null)
                        path = fileUri.toString();
                }

                // Read up front. It is used only to choose which error toast to show if no usable
                // path results.
                boolean canSaveToCacheDueToPoliceSecurity = TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache();

                String pathPickedResultOrOurTakenFinal = null;
                Uri fileUriToDeleteOnCancelFinal = null;

                String fileMimeTypeFinal = null;
                String fileExtensionFinal = null;
                String fileDisplayNameFinal = null;

                if (true) {
                    byte realFilePathFirstBytes[] = null;
                    // Path the first bytes were read from; null when they had to be read through fileUri
                    String realFilePath = null;

                    try {
                        realFilePathFirstBytes = Utils.FileContentRead(path, 20);
                        realFilePath = path;
                    } catch (Throwable e) {
                        realFilePathFirstBytes = null;
                    }

                    Uri fileInputStreamUri = null;

                    // Fall back to reading through fileUri. realFilePath is cleared so the size
                    // check and the cache copy use the uri, the same source the bytes came from.
                    if (realFilePathFirstBytes == null) {
                        if (fileUri != null) {
                            realFilePath = null;

                            try {
                                realFilePathFirstBytes = Utils.FileContentRead(fileUri, 20);
                                fileInputStreamUri = fileUri;
                            } catch (Throwable e) {
                                fileInputStreamUri = null;
                            }
                        }
                    }

                    String realPathOrigCopiedTo = null;
                    String extension = null;

                    try {
                        try {
                            realPathOrig_mimeType = Utils.GetMimeType(path);
                        } catch (Throwable eee) {
                            realPathOrig_mimeType = null;
                        }

                        if (realPathOrig_mimeType == null || Utils.strEqualIgnoreCase(realPathOrig_mimeType, "*/*")) {
                            try {
                                if (fileUri != null)
                                    realPathOrig_mimeType = Utils.GetMimeType(fileUri.toString());
                            } catch (Throwable eeeeee) {
                            }
                        }

                        // Content sniffing of the first 20 bytes comes first. The path extension,
                        // then the uri extension, are tried only when the bytes give no image
                        // type.
                        String b_ext = Utils.GetBestExtensionForImageBinaryData(realFilePathFirstBytes);
                        String e_ext = null;

                        if (b_ext == null) {
                            try {
                                e_ext = Utils.GetFileExtension(path);
                            } catch (Throwable eeeeeee) {
                                e_ext = null;
                            }

                            if (e_ext == null) {
                                if (fileUri != null) {
                                    try {
                                        e_ext = Utils.GetFileExtension(fileUri.toString());
                                    } catch (Throwable eeeeeeee) {
                                        e_ext = null;
                                    }
                                }
                            }
                        }

                        // "txt" is the fallback when neither the bytes nor the path or uri give an
                        // extension.
                        extension = b_ext != null ? b_ext : (e_ext != null ? e_ext : "txt");

                        extension = (extension != null) ? extension.toLowerCase() : extension;

                        fileDisplayNameFinal = Utils.GetFileName(path);

                        if (fileDisplayNameFinal == null && fileUri != null)
                            fileDisplayNameFinal = Utils.GetFileName(fileUri.toString());

                        // The display name's own extension wins over the sniffed one when
                        // MimeTypeMap knows it. For example, a name "photo.JPG" yields "jpg" even
                        // if the bytes suggested another type. Because indexOf('.') must be
                        // greater than 0, a leading dot as in ".profile" is not taken as an
                        // extension.
                        if (!TextUtils.isEmpty(fileDisplayNameFinal)) {
                            if (fileDisplayNameFinal.indexOf('.') > 0) {
                                String mimeTypeFileName = fileDisplayNameFinal.substring(fileDisplayNameFinal.lastIndexOf('.') + 1).toLowerCase();

                                if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeFileName) != null)
                                    extension = mimeTypeFileName;
                            }
                        }

                        // Append the chosen extension only when the name has no dot at all. For
                        // example, "notes" with no sniffed or path extension becomes "notes.txt".
                        if (!TextUtils.isEmpty(extension) && !TextUtils.isEmpty(fileDisplayNameFinal)) {
                            if (fileDisplayNameFinal.indexOf('.') < 0)
                                fileDisplayNameFinal += "." + extension;
                        }

                        // Size comes from the same source the first bytes were read from. A size
                        // equal to the limit is rejected too, because the test is >=.
                        long fileSize = Utils.GetFileSize(fileInputStreamUri != null ? fileInputStreamUri.toString() : realFilePath);
                        if (fileSize >= TrillianAPI.GetInstance().GetMaxFileSizeToUpload(wnd != null ? wnd.GetRemoteContact() : null)) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_file_is_too_big_to_upload, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });

                            return;
                        }

                        // Without a ready http link the domain policy decides whether images or other files may be sent
                        boolean isImage = realPathOrig_mimeType != null && realPathOrig_mimeType.startsWith("image");
                        // A non-empty http link skips all domain policy checks. Otherwise an image
                        // is any mime type starting with "image", and camera and storage images
                        // are checked against separate policies.
                        boolean proceed = httpLinkForFile != null && httpLinkForFile.length() > 0;

                        if (!proceed && isImage && !isCamerSource && AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromStorage(wnd != null ? wnd.GetRemoteContact() : null, extension))
                            proceed = true;

                        if (!proceed && isImage && isCamerSource && AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromCamera(wnd != null ? wnd.GetRemoteContact() : null, extension))
                            proceed = true;

                        if (!proceed && !isImage && AstraAccountProfile.GetInstance().GetPolicy_AllowSendFilesFromStorage(wnd != null ? wnd.GetRemoteContact() : null, extension))
                            proceed = true;

                        if (!proceed) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_file_type_blocked_due_to_domain_policy, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });

                            return;
                        }

                        // With no first bytes nothing is copied and path is cleared.
                        // pathPickedResultOrOurTakenFinal then stays null, and the error toast
                        // below is shown.
                        if (realFilePathFirstBytes != null) {
                            if (copyFileToCache) {
                                BufferedInputStream is = null;

                                try {
                                    is = (fileInputStreamUri != null) ? new BufferedInputStream(Utils.OpenFileInputStream(fileInputStreamUri.toString()), 100*1024) : null;
                                } catch (Throwable e_o_isuri) {
                                    is = null;
                                }

                                if (realFilePath != null && is == null) {
                                    try {
                                        is = new BufferedInputStream(Utils.OpenFileInputStream(realFilePath), 100*1024);
                                    } catch (Throwable fef) {
                                    }
                                }

                                realPathOrigCopiedTo = AstraAccountProfile.GetInstance().SaveImageToFileCache(is, extension);

                                if (is != null)
                                    is.close();

                                path = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(realPathOrigCopiedTo);
                                if (realPathOrig_mimeType == null || Utils.strEqualIgnoreCase(realPathOrig_mimeType, "*/*"))
                                    realPathOrig_mimeType = Utils.GetMimeType(path);
                                realPathOrig_mimeType = (realPathOrig_mimeType != null && realPathOrig_mimeType.length() > 0) ? realPathOrig_mimeType : "*/*";

                                pathPickedResultOrOurTakenFinal = path;
                                // The cache copy belongs to this code, so it becomes the uri
                                // deleted on cancel. In the branch without copying this stays
                                // null, so the user's own file is never marked for deletion.
                                fileUriToDeleteOnCancelFinal = (pathPickedResultOrOurTakenFinal != null) ? Uri.parse(pathPickedResultOrOurTakenFinal) : null;
                            } else {
                                if (realFilePath != null) {
                                    pathPickedResultOrOurTakenFinal = realFilePath;

                                    fileUriToDeleteOnCancelFinal = null;
                                } else {
                                    if (fileInputStreamUri != null)
                                        pathPickedResultOrOurTakenFinal = fileInputStreamUri.toString();
                                }
                            }
                        } else {
                            path = null;

                            LogFile.GetInstance().Write("MessageWindowScreen.AddSendingOfFileElementRequest Can not read file data first 20 bytes");
                        }
                    } catch (Throwable e) {
                        LogFile.GetInstance().Write("MessageWindowScreen.AddSendingOfFileElementRequest Exception: " + e.toString());

                        fileUriToDeleteOnCancelFinal = null;
                        pathPickedResultOrOurTakenFinal = path;
                    }

                    fileMimeTypeFinal = realPathOrig_mimeType;
                    fileExtensionFinal = extension;
                }

                // A null result means nothing usable was found. The toast text depends on whether
                // the cache policy forbade saving locally.
                if (pathPickedResultOrOurTakenFinal == null) {
                    LogFile.GetInstance().Write("MessageWindowScreen.AddSendingOfFileElementRequest ERROR, going to show error alert to user: pathPickedResultOrOurTaken == null");

                    ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                        public void run() {
                            try {
                                if (!canSaveToCacheDueToPoliceSecurity)
                                    Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Error__Security_Issue_In_Cleared_Cache_State, Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing, Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {
                            }
                        }
                    });

                    return;
                }

                final String pathPickedResultOrOurTakenFinal_ = pathPickedResultOrOurTakenFinal;
                final String fileMimeTypeFinal_ = fileMimeTypeFinal;
                final String fileExtensionFinal_ = fileExtensionFinal;
                final Uri fileUriToDeleteOnCancelFinal_ = fileUriToDeleteOnCancelFinal;
                final String fileDisplayNameFinal_ = fileDisplayNameFinal;

                JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                    public void run() {
                        Bitmap bmp = null;

                        try {
                            final FilePreviewThumbnailInfo thumbnailInfo = GetFilePreviewThumbnail(pathPickedResultOrOurTakenFinal_);

                            bmp = (thumbnailInfo != null) ? thumbnailInfo.bmp : null;

                            // A "mov" file reported as "audio/qt" is relabelled "video/qt" so it
                            // is treated as video.
                            final String mimeTypeFinal = (!TextUtils.isEmpty(fileExtensionFinal_) && Utils.strEqualIgnoreCase(fileExtensionFinal_, "mov") && Utils.strEqualIgnoreCase(fileMimeTypeFinal_, "audio/qt")) ? "video/qt" : fileMimeTypeFinal_;

                            // The generic icon is used when no real preview could be made.
                            if (bmp == null) {
                                bmp = GetFileThumbnail(pathPickedResultOrOurTakenFinal_);
                            }

                            final Bitmap bmpFinal = bmp;

                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The per-contact lists and the id counter are changed
                                        // only while holding this map's lock.
                                        synchronized (sendingFileInfoContactToList_) {
                                            SendingFileInfo sendingFileInfo = new SendingFileInfo();

                                            // A delete-on-cancel uri passed in by the caller takes
                                            // priority over the cache copy made here.
                                            sendingFileInfo.uriToDeleteOnCancel = (fileUriToDeleteOnCancelParam != null) ? fileUriToDeleteOnCancelParam : fileUriToDeleteOnCancelFinal_;
                                            sendingFileInfo.path = pathPickedResultOrOurTakenFinal_;
                                            sendingFileInfo.mimeType = mimeTypeFinal;
                                            sendingFileInfo.fileDisplayName = fileDisplayNameFinal_;
                                            sendingFileInfo.bmp = bmpFinal;
                                            sendingFileInfo.isVideoThumbnailSetToRealVideoFrame = (thumbnailInfo != null) ? thumbnailInfo.isVideoThumbnailSetToRealVideoFrame : false;
                                            sendingFileInfo.id = ++sendingFileInfoListID_;

                                            // A non-null link, even an empty one, marks the entry
                                            // to send the link.
                                            if (httpLinkForFile != null) {
                                                sendingFileInfo.httpLink = httpLinkForFile;
                                                sendingFileInfo.shouldSendHttpLinkIfHave = true;
                                            }

                                            // The key is the lower-cased medium plus contact name.
                                            // "___default___" holds files queued without a window.
                                            String contactNameForFileList = "___default___";

                                            if (wnd != null)
                                                contactNameForFileList = (wnd.GetRemoteContact().GetMedium() + wnd.GetRemoteContact().GetName()).toLowerCase(Locale.US);

                                            Vector<SendingFileInfo> vector = sendingFileInfoContactToList_.get(contactNameForFileList);
                                            if (vector == null) {
                                                vector = new Vector<SendingFileInfo>();
                                                sendingFileInfoContactToList_.put(contactNameForFileList, vector);
                                            }
                                            vector.add(sendingFileInfo);

                                            try {
                                                if (mb != null) {
                                                    // The entry is already in the per-contact list at
                                                    // this point, so it stays queued even when the
                                                    // listener declines the UI element or no bar can be
                                                    // found below.
                                                    final boolean addImage = mb.eventListener_ != null ? mb.eventListener_.OnImageAdd() : true;
                                                    if (addImage)
                                                        mb.AddSendingImageElementUI(sendingFileInfo);
                                                } else if (ActivityQueue.GetInstance().GetForegroundActivity() instanceof MessageWindowsActivity) {
                                                    if (MessageWindowsActivity.GetCurrentMessageWindowActivity().GetMessageWindow() == wnd)
                                                        MessageWindowsActivity.GetCurrentMessageWindowActivity().GetNewMessageBar().AddSendingImageElementUI(sendingFileInfo);
                                                }
                                            } catch (Throwable e) {
                                            }
                                        }
                                    } catch (Throwable e) {
                                        LogFile.GetInstance().Write("NewMessageBar.AddSendingOfFileElementRequest (Adding to arrays) Exception: . Path: " + pathPickedResultOrOurTakenFinal_ + " What(): " + e.toString());
                                    }
                                }
                            });
                        } catch (OutOfMemoryError e) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__System__OutOfMemory, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable klmdkl) {
                                    }
                                }
                            });

                            LogFile.GetInstance().Write("NewMessageBar.AddSendingOfFileElementRequest.OnLoadImage Exception: . Path: " + pathPickedResultOrOurTakenFinal_ + " What(): " + e.toString());
                        }
                    }
                });
            }
        };

        // Only a cache copy requested with runOnLooper moves the reading and copying off the
        // calling thread. In every other case the file reads, size check and policy check run on
        // the caller's thread, and only the thumbnail step is moved to the looper.
        if (copyFileToCache && runOnLooper) {
            JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {
                    run.run();
                }
            });
        } else {
            run.run();
        }
    }

    /**
     * This variant takes an already known path and does no size or policy checks. It drops the
     * file, with only a log line, when no preview bitmap can be made. wnd must be non-null because
     * its contact is used for the key.
     */
    public static final void AddSendingImageElementRequest5555555555555(final MessageWindows.MessageWindow wnd, final String path, final String httpLink, final Uri fileUriToDeleteOnCancel) {
        JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
            public void run() {
                Bitmap bmp = null;

                try {
                    final FilePreviewThumbnailInfo thumbnailInfo = GetFilePreviewThumbnail(path);

                    bmp = (thumbnailInfo != null) ? thumbnailInfo.bmp : null;

                    String mimeType = Utils.GetMimeType(path);
                    mimeType = (mimeType != null && mimeType.length() > 0)?mimeType:"*/*";

                    final String fileDisplayName = Utils.GetFileName(path);

                    if (bmp != null) {
                        final Bitmap bmpFinal = bmp;
                        final String mimeTypeFinal = mimeType;

                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            public void run() {
                                try {
                                    synchronized (sendingFileInfoContactToList_) {
                                        SendingFileInfo sendingFileInfo = new SendingFileInfo();

                                        sendingFileInfo.uriToDeleteOnCancel = fileUriToDeleteOnCancel;
                                        sendingFileInfo.path = path;
                                        sendingFileInfo.mimeType = mimeTypeFinal;
                                        sendingFileInfo.fileDisplayName = fileDisplayName;
                                        sendingFileInfo.bmp = bmpFinal;
                                        sendingFileInfo.id = ++sendingFileInfoListID_;

                                        if (httpLink != null) {
                                            sendingFileInfo.httpLink = httpLink;
                                            sendingFileInfo.shouldSendHttpLinkIfHave = true;
                                        }

                                        // The key is built the same way as in
                                        // AddSendingOfFileElementRequest, so both requests share
                                        // one list per contact.
                                        Vector<SendingFileInfo> vector = sendingFileInfoContactToList_.get((wnd.GetRemoteContact().GetMedium() + wnd.GetRemoteContact().GetName()).toLowerCase(Locale.US));
                                        if (vector == null) {
                                            vector = new Vector<SendingFileInfo>();
                                            sendingFileInfoContactToList_.put((wnd.GetRemoteContact().GetMedium() + wnd.GetRemoteContact().GetName()).toLowerCase(Locale.US), vector);
                                        }

                                        vector.add(sendingFileInfo);

                                        try {
                                            // Unlike the request above, the window shown by the
                                            // foreground activity is not compared with wnd.
                                            if (ActivityQueue.GetInstance().GetForegroundActivity() instanceof MessageWindowsActivity)
                                                MessageWindowsActivity.GetCurrentMessageWindowActivity().GetNewMessageBar().AddSendingImageElementUI(sendingFileInfo);
                                        } catch (Throwable e) {
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogFile.GetInstance().Write("MessageWindowScreen.AddSendingImageElementRequest Exception: . Path: " + path + " What(): " + e.toString());
                                }
                            }
                        });
                    } else {
                        LogFile.GetInstance().Write("MessageWindowScreen.AddSendingImageElementRequest bmp is null");
                    }
                } catch (Throwable e) {
                    LogFile.GetInstance().Write("MessageWindowScreen.AddSendingImageElementRequest.OnLoadImage Exception: . Path: " + path + " What(): " + e.toString());
                }
            }
        });
    }
}
