/*
 * Receives content to send to contacts: either another app's share intent, or a forward started
 * inside the app through startForward or shareText. What is shared lives in static fields: file
 * paths, urls, display names and thumbnails are index-aligned vectors, and there is a separate
 * text. Each resume runs setupScreen, which waits until the account is logged in and the session
 * is ready, then reads the intent. Shared content uris are copied into the media cache on a worker
 * thread, and the result is applied on the UI thread. showSharePreview then reveals the contact
 * list and the preview. The send menu item checks each selected contact with canShareWith and
 * queues text messages or file transfers into that contact's conversation.
 */
package com.belravo.trillian.android;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Registers itself with the accounts storage, the application and the contact list in onResume,
 * and with the tree view as its callback; onPause removes all four.
 */
public class ShareActivity extends HostActivityBase implements AstraAccountsStorage.AccountListener, TrillianApplication.Listener, ContactListTreeView.ContactListTreeCallback, ContactList.ContactListListener {
    /**
     * Bumped on every search-text change. A DelayedContactSearch runs only if the counter still
     * equals the id it captured. Example: "abc" is posted with id 5, then "abcd" takes id 6 within
     * the second; when the first runnable fires, 5 != 6, so only the "abcd" search reaches the
     * server.
     */
    public static int searchRequestCounter;
    /**
     * Element i of this vector, sharedUrls, sharedFileNames and sharedThumbnails all describe the
     * same item. A path starting with "http" is sent as a text message, not as a file. Null means
     * no files.
     */
    public static Vector<String> sharedFilePaths;
    /**
     * Only startForward fills this. An entry is used only when it is non-empty, and canShareWith
     * keeps it only when it starts with "http".
     */
    public static Vector<String> sharedUrls;
    /**
     * Filled by the uri loaders alongside sharedFilePaths; an entry is null when the provider gave
     * no display name.
     */
    public static Vector<String> sharedFileNames;
    /**
     * Cache path of a PNG thumbnail per shared file, or null where none could be made.
     */
    public static Vector<String> sharedThumbnails;
    /**
     * Shown and sent only when sharedFilePaths is null; with files present, the send loop skips
     * the text.
     */
    public static String sharedText;
    public View preparingGroup;
    /**
     * True while a loader thread copies shared uris. onPrepareOptionsMenu adds no send item then,
     * and showSharePreview clears it.
     */
    public boolean isPreparing;
    public View reconnectingBar;
    public LaunchPadScreen.ActiveCallBar activeCallBar;
    public ContactListTreeView contactList;
    public View composeHeader;
    public EditText captionEdit;
    public ImageView previewThumbnail;
    public TextView previewText;
    /**
     * Compared by identity with getIntent(), so the list is expanded and the selection cleared
     * once per intent, not on every resume.
     */
    public Intent handledIntent;
    /**
     * Query of the last server search actually started; onUserSearchCompleted hides the spinner
     * only for a reply to this query.
     */
    public String searchPattern;
    /**
     * Set for intents coming from other apps. It picks the title and the menu label, and decides
     * whether the shared path is passed on as the file's original uri.
     */
    public boolean isShareMode = false;
    /**
     * Refilled by collectSelected in onPrepareOptionsMenu and in the send action; cleared when a
     * new intent is handled.
     */
    public final Vector<ContactList.Contact> selectedContacts = new Vector<>();

    // Copies the shared file into the app cache and returns the cached path, or null on failure.
    public static String copyFileToCache(ShareActivity shareActivity, String uri) {
        // Null or empty input returns null before any stream is opened.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        BufferedInputStream stream = null;
        try {
            // Used as the cache file's extension if reading the extension from the uri throws.
            String extension = "txt";
            try {
                extension = StringUtils.getFileExtension(uri).toLowerCase();
            } catch (Throwable th) {
                ErrorLogger.error("Trillian/UI", "::CopyFileToCache: exception: " + th.toString());
            }
            // The source is read through a 102400-byte buffer.
            stream = new BufferedInputStream(StringUtils.openInputStream(uri), 102400);
            // The cache creates a fresh file name with the source's lower-cased extension, and the
            // stored name is resolved to a full path for the caller.
            String cached = MediaFileCache.getInstance().writeStreamToFile(stream, MediaFileCache.getInstance().newFileName(extension), null);
            return MediaFileCache.getInstance().resolveFilePath(cached);
        } catch (Throwable th2) {
            ErrorLogger.error("Trillian/UI", "::CopyFileToCache: exception: " + th2.toString());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable th3) {
                    ErrorLogger.log(th3, new StringBuilder("::GetInstance: exception: "), "Trillian/UI");
                }
            }
        }
    }

    // Returns true for a file uri that points into this application's own data directories.
    private static boolean isAppPrivateFileUri(ShareActivity shareActivity, Uri uri) {
        // Any other scheme, content included, counts as not private, so content uris always go on
        // to be copied.
        if (!"file".equals(uri.getScheme())) {
            return false;
        }
        try {
            String path = uri.getPath();
            // A file uri without a path is treated as private, so the loaders skip it.
            if (path == null) {
                return true;
            }
            // Canonical paths resolve ".." segments and symbolic links, so the uri is judged by
            // where it really points, not by how it is spelled.
            String canonical = new File(path).getCanonicalPath();
            // deviceProtectedDataDir exists only from API 24; on older levels the slot is null and
            // the loop skips it.
            String[] dirs = {shareActivity.getApplicationInfo().dataDir,
                    Build.VERSION.SDK_INT >= 24 ? shareActivity.getApplicationInfo().deviceProtectedDataDir : null};
            for (String dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String base = new File(dir).getCanonicalPath();
                // The separator stops a sibling directory from matching by prefix. Example: with
                // base "/data/app", the path "/data/appx/f" fails both tests, while "/data/app/f"
                // passes.
                if (canonical.equals(base) || canonical.startsWith(base + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            // A failure such as an IOException from getCanonicalPath is treated as private, so the
            // uri is skipped and not copied.
            return true;
        }
    }

    /**
     * Queries only content uris, for their DISPLAY_NAME column. File uris, a null cursor or an
     * empty cursor give null, and so does any exception, which is logged.
     */
    public static String getDisplayNameFromUri(ShareActivity shareActivity, Uri uri) {
        try {
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = shareActivity.getContentResolver()
                        .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            return cursor.getString(0);
                        }
                    } finally {
                        // Closes the cursor on every path, including the early return from inside
                        // the try.
                        cursor.close();
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, new StringBuilder("::GetDisplayNameFromUri: exception: "), "Trillian/UI");
        }
        return null;
    }

    // Stores a PNG thumbnail of a content uri in the cache and returns its path.
    public static String loadThumbnailFromUri(ShareActivity shareActivity, Uri uri) {
        // Returns null for non-content uris, below API 29, and whenever the platform thumbnail
        // cannot be loaded.
        String path = null;
        try {
            if (!"content".equals(uri.getScheme())) {
                return null;
            }
            Bitmap bitmap = null;
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    // The ContentResolver call gives a bitmap of at most 256 by 256 pixels, or
                    // throws; a throw is mapped to null, and then no thumbnail file is written.
                    bitmap = shareActivity.getContentResolver().loadThumbnail(uri, new Size(256, 256), null);
                } catch (Throwable th) {
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole PNG is built in memory before being handed to the cache as a stream.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                String cached = MediaFileCache.getInstance().writeStreamToFile(byteArrayInputStream, MediaFileCache.getInstance().newFileName("png"), null);
                // Recycled only after compression, because the stream holds the encoded bytes and
                // no longer needs the pixels.
                bitmap.recycle();
                path = MediaFileCache.getInstance().resolveFilePath(cached);
            }
        } catch (Throwable th2) {
            ErrorLogger.log(th2, new StringBuilder("::LoadThumbnailFromUri: exception: "), "Trillian/UI");
        }
        return path;
    }

    // Draws a square audio preview: waveform bars from the given levels and the duration below them.
    public static Bitmap createAudioPreviewBitmap(int size, int backgroundColor, byte[] levels, int barColor, int textColor, long durationMs) {
        // Example with dpToPx returning its argument unchanged and size 120: waveArea = 120 - 14 -
        // 6 - 12 = 88, centerY = 44, maxBarHeight = 52.8, innerWidth = 96, and 96 / 4 gives 24
        // bars.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        float f = size;
        canvas.drawRect(0.0f, 0.0f, f, f, paint);
        float sidePadding = ScreenUtils.dpToPx(12.0f);
        float barWidth = ScreenUtils.dpToPx(2.0f);
        float barStep = ScreenUtils.dpToPx(4.0f);
        float cornerRadius = barWidth / 2.0f;
        float minBarHeight = ScreenUtils.dpToPx(2.0f);
        float textSize = ScreenUtils.dpToPx(14.0f);
        float textGap = ScreenUtils.dpToPx(6.0f);
        float bottomPadding = ScreenUtils.dpToPx(12.0f);
        // Vertical space left for the bars once the text line, its gap and the bottom padding are
        // taken off.
        float waveArea = f - textSize - textGap - bottomPadding;
        float centerY = waveArea / 2.0f;
        float maxBarHeight = waveArea * 0.6f;
        float innerWidth = f - sidePadding * 2.0f;
        // At least one bar is drawn even when the padding leaves no room.
        int max = Math.max(1, (int) (innerWidth / barStep));
        // Centres the row: 24 bars of width 2 on a step of 4 span 24 * 4 - 2 = 94, so startX = (96
        // - 94) / 2 + 12 = 13, leaving 13 on each side.
        float startX = (innerWidth - (max * barStep - (barStep - barWidth))) / 2.0f + sidePadding;
        paint.setColor(barColor);
        RectF rectF = new RectF();
        for (int i = 0; i < max; i++) {
            float level;
            if (levels != null && levels.length > 0) {
                // Spreads the level samples over the bars. The product is computed in long so a
                // large array cannot overflow int. Example: with 10 levels and 24 bars, bar 5
                // reads levels[50 / 24] = levels[2].
                int index = (int) ((long) levels.length * i / max);
                if (index >= levels.length) {
                    index = levels.length - 1;
                }
                // Reads the byte as unsigned and divides by 100, so a level of 50 gives half of
                // maxBarHeight.
                level = (levels[index] & 0xff) / 100.0f;
            } else {
                // Without levels, as from AudioPreviewTask, which passes null, every bar gets the
                // same height of 0.4 * maxBarHeight.
                level = 0.4f;
            }
            // The floor of minBarHeight keeps quiet samples visible as short bars.
            float barHeight = Math.max(minBarHeight, level * maxBarHeight);
            float x = i * barStep + startX;
            float halfHeight = barHeight / 2.0f;
            rectF.set(x, centerY - halfHeight, x + barWidth, centerY + halfHeight);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        }
        String format;
        if (durationMs > 0L) {
            // Rounds to the nearest second before formatting. Example: 65400 ms becomes 65 s and
            // is shown as "1:05".
            int seconds = (int) ((durationMs + 500L) / 1000L);
            format = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } else {
            // A zero or negative duration shows a fixed label in place of a time.
            format = "Audio";
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits so that the text's descent ends bottomPadding above the bottom edge.
        canvas.drawText(format, f / 2.0f, f - bottomPadding - textPaint.descent(), textPaint);
        return bitmap;
    }

    /**
     * The static fields must be set before the activity opens, because setupScreen and
     * showSharePreview read them from there. Names, thumbnails and text are cleared so values left
     * by an earlier share are not sent with these files.
     */
    public static final void startForward(Vector<String> filePaths, Vector<String> urls) {
        sharedFilePaths = filePaths;
        sharedUrls = urls;
        sharedFileNames = null;
        sharedThumbnails = null;
        sharedText = null;
        ActivityTransitions.Animations animations = new ActivityTransitions.Animations(com.belravo.trillian.android.R.anim.m3_shared_axis_x_enter,
                com.belravo.trillian.android.R.anim.m3_shared_axis_x_exit);
        // Makes the screen open with the shared-axis enter and exit animations; finish plays the
        // matching pop animations.
        ActivityTransitions.registered.put(ShareActivity.class, animations);
        ActivityNavigator.openActivity(ShareActivity.class, false, null);
    }

    /** Forwards a message's text: the share screen opens with only this text to send. */
    public static final void shareText(String text) {
        // Clearing every file field makes showSharePreview show this text as the preview and makes
        // the send loop deliver it.
        sharedText = text;
        sharedFilePaths = null;
        sharedUrls = null;
        sharedFileNames = null;
        sharedThumbnails = null;
        ActivityNavigator.openActivity(ShareActivity.class, false, null);
    }

    @Override
    public final void onContactAdded(ContactList.Contact contact) {
    }

    @Override
    public final void onContactRemoved(ContactList.Contact contact) {
    }

    @Override
    public final void onContactChanged(ContactList.Contact contact) {
    }

    @Override
    public final void onStatusUpdated(ContactList.Contact contact) {
    }

    @Override
    public final void onContactRenamed(ContactList.Contact contact) {
    }

    @Override
    public final void onContactListLoaded() {
    }

    @Override
    public final void onContactMoved(ContactList.Contact contact) {
    }

    // Returns false when a shared file may not be sent to the contact, optionally showing why.
    public final boolean canShareWith(ContactList.Contact contact, boolean showAlert) {
        // With no shared files, as for a text-only share, every contact is accepted.
        Vector<String> filePaths = sharedFilePaths;
        if (filePaths != null) {
            int index = 0;
            // Stays 0 while the files pass. The loop stops at the first file that sets it, so the
            // alert reports only that file's reason.
            int alertResId = 0;
            for (String path : filePaths) {
                boolean isImage = StringUtils.getMimeType(path).startsWith("image");
                String extension = StringUtils.getFileExtension(path);
                String url;
                // Takes the url at the same index only when it is non-empty. Example: with urls
                // {"", "http..."}, file 0 gets null and file 1 gets its link.
                if (sharedUrls != null && index < sharedUrls.size() && sharedUrls.elementAt(index).length() > 0) {
                    url = sharedUrls.elementAt(index);
                } else {
                    url = null;
                }
                // An entry that is not an http link does not exempt the file from the checks
                // below.
                if (url == null || !url.startsWith("http")) {
                    url = null;
                }
                // The branches are tried in order. A non-image file whose transfer is not allowed
                // gets the non-pro message unless either the API or the current account reports
                // pro. Images are checked against the camera-media rule. Non-image files of a pro
                // user that are still not allowed get the policy message. A file with an http url
                // passes all three branches.
                if (!isImage && !MediaFileCache.getInstance().isFileTransferAllowed(contact, extension)
                        && !TrillianAPI.GetInstance().IsProAstraAccount()
                        && !AstraAccountsStorage.getInstance().getCurrentAccount().isPro() && url == null) {
                    alertResId = com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Alert_NonProUserCanSendOnlyImages;
                } else if (isImage && !MediaFileCache.getInstance().isCameraMediaAllowed(contact, extension) && url == null) {
                    alertResId = com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Alert_PolicyCanNotPerformThisAction;
                } else if (!isImage && !MediaFileCache.getInstance().isFileTransferAllowed(contact, extension) && url == null) {
                    alertResId = com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Alert_PolicyCanNotPerformThisAction;
                }
                if (alertResId != 0) {
                    break;
                }
                index++;
            }
            if (alertResId != 0) {
                if (showAlert) {
                    // The alert's runnable finishes the screen, so a refused share closes it once
                    // the alert is handled.
                    ActivityNavigator.showAlert(0, alertResId, new Runnable() {
                        @Override
                        public final void run() {
                            ShareActivity.this.finish();
                        }
                    });
                }
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final void onContactListReset() {
    }

    @Override
    public final void onConnected() {
    }

    // Leaves the preparing state and shows the preview of what is being shared.
    public final void showSharePreview() {
        isPreparing = false;
        preparingGroup.setVisibility(View.GONE);
        // Made visible again after setupScreen hid it while the preparing view was showing.
        contactList.setVisibility(View.VISIBLE);
        // The contacts are filtered once what is shared is known, as the list leaves out those that
        // cannot receive it; a search typed while the screen waited for the session had no listener.
        contactList.setFilter(((SearchView) findViewById(com.belravo.trillian.android.R.id.share_search_view)).getQuery().toString());
        getSupportActionBar().setHomeButtonEnabled(true);
        if (isShareMode) {
            getSupportActionBar().setTitle(com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Title);
        }
        invalidateOptionsMenu();
        // With nothing to send, for example after a failed copy or a uri from the app's own data,
        // the screen closes right away.
        if (sharedText == null && sharedFilePaths == null && sharedUrls == null) {
            finish();
            return;
        }
        if (composeHeader != null) {
            // The preview uses the first non-empty path that is not an http link; link entries go
            // to the text preview instead.
            String previewPath = null;
            if (sharedFilePaths != null) {
                for (String next : sharedFilePaths) {
                    if (next != null && next.length() > 0 && !next.startsWith("http")) {
                        previewPath = next;
                        break;
                    }
                }
            }
            if (previewPath != null && previewThumbnail != null) {
                // Every preview is a square of 120 dp.
                int size = (int) ScreenUtils.dpToPx(120.0f);
                String mimeType = StringUtils.getMimeType(previewPath);
                // Video and audio previews are built on a job thread and delivered through
                // showPreview; the thumbnail stays hidden until then.
                if (mimeType != null && mimeType.startsWith("video/")) {
                    previewThumbnail.setVisibility(View.GONE);
                    JobThreads.Run(new VideoPreviewTask(this, previewPath, size));
                } else if (mimeType != null && mimeType.startsWith("audio/")) {
                    previewThumbnail.setVisibility(View.GONE);
                    // The literal colors are used only when the theme attribute cannot be
                    // resolved.
                    int backgroundColor = resolveThemeColor(com.belravo.trillian.android.R.attr.colorSurfaceContainerHigh, -2039584);
                    int barColor = resolveThemeColor(com.belravo.trillian.android.R.attr.colorOnSurface, -14671840);
                    int textColor = resolveThemeColor(com.belravo.trillian.android.R.attr.colorOnSurfaceVariant, -10461088);
                    JobThreads.Run(new AudioPreviewTask(this, previewPath, size, backgroundColor, barColor, textColor));
                } else {
                    try {
                        // Other types are decoded as an image on the UI thread. A null bitmap or a
                        // decode error hides the thumbnail.
                        Bitmap bitmap = StringUtils.decodeBitmap(StringUtils.loadImageFile(-1, previewPath), size, size, false, previewPath);
                        if (bitmap != null) {
                            previewThumbnail.setImageBitmap(bitmap);
                            previewThumbnail.setVisibility(View.VISIBLE);
                        } else {
                            previewThumbnail.setVisibility(View.GONE);
                        }
                    } catch (Throwable th) {
                        previewThumbnail.setVisibility(View.GONE);
                    }
                }
            } else if (previewThumbnail != null) {
                previewThumbnail.setVisibility(View.GONE);
            }
            if (previewText != null) {
                String previewString = null;
                // Text shows only when no files are shared. A url shows only when no local path
                // was found. Example: a forward whose paths are all http links shows its first
                // non-empty url.
                if (sharedText != null && sharedText.length() > 0 && sharedFilePaths == null) {
                    previewString = sharedText;
                } else if (previewPath == null && sharedUrls != null) {
                    for (String url : sharedUrls) {
                        if (url != null && url.length() > 0) {
                            previewString = url;
                            break;
                        }
                    }
                }
                if (previewString != null) {
                    previewText.setText(previewString);
                    previewText.setVisibility(View.VISIBLE);
                } else {
                    previewText.setVisibility(View.GONE);
                }
            }
            if (captionEdit != null) {
                // The caption is reset each time the preview is shown, so text typed for an
                // earlier share is not sent again.
                captionEdit.setText("");
            }
        }
        // Checks the shared files with no particular contact. If they are refused, the alert shows
        // and then closes the screen.
        canShareWith(null, true);
    }

    @Override
    public final void onContactListChanged() {
        // Posted to the UI handler, so the tree view is refreshed from there whatever thread the
        // change arrives on.
        ActivityNavigator.uiHandler.post(new ShareListRefresher(this));
    }

    // Sets up the search bar and reads the shared content from the launching intent.
    public final void setupScreen() {
        // Until the account is logged in and the session is ready, only the preparing view shows.
        // onResume calls this again on each resume, and onLoggedInAndReady schedules a refresh
        // on the UI thread.
        if (TrillianAPI.GetInstance().IsAstraLoggedIn() && TrillianAPI.GetInstance().IsSessionReady()) {
            Intent intent = getIntent();
            // onNewIntent installs a new intent object, so this branch runs again for it and not
            // on an ordinary resume.
            if (intent != handledIntent) {
                handledIntent = intent;
                try {
                    // A failure while expanding or clearing is ignored, and setup continues.
                    contactList.expandAll();
                    if (selectedContacts != null) {
                        selectedContacts.clear();
                    }
                } catch (Throwable th) {
                }
            }
            preparingGroup.setVisibility(View.GONE);
            SearchView searchView = (SearchView) findViewById(com.belravo.trillian.android.R.id.share_search_view);
            // Shown expanded with the text field open instead of as an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);
            searchView.setQueryHint(ThemeResources2.getInstance().getString2(com.belravo.trillian.android.R.string.TEXT__LaunchpadScreen__SearchBar__Hint));
            searchView.setSubmitButtonEnabled(true);
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchView.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            try {
                // The inner plate of the SearchView gets a transparent background; if the view is
                // missing, nothing changes.
                View searchPlate = searchView.findViewById(com.belravo.trillian.android.R.id.search_plate);
                if (searchPlate != null) {
                    searchPlate.setBackgroundColor(0);
                }
            } catch (Throwable th2) {
            }
            try {
                boolean isDark = ThemeResources2.getInstance().isDarkTheme();
                // Background, text and hint colors are picked by whether the theme is dark.
                int backgroundColor = isDark ? -14013910 : -986896;
                int textColor = isDark ? -1 : -16777216;
                int hintColor = isDark ? -7697782 : -9408400;
                Drawable background = searchView.getBackground();
                if (background != null) {
                    // mutate() gives this view its own drawable state, so the color filter does
                    // not tint other views that share the drawable.
                    background.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                }
                EditText editText = (EditText) searchView.findViewById(com.belravo.trillian.android.R.id.search_src_text);
                if (editText != null) {
                    editText.setTextColor(textColor);
                    editText.setHintTextColor(hintColor);
                }
            } catch (Throwable th3) {
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public final boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView; searching is
                    // driven by text changes.
                    return false;
                }

                @Override
                public final boolean onQueryTextChange(String newText) {
                    ShareActivity shareActivity = ShareActivity.this;
                    try {
                        if (newText != null && newText.length() > 0) {
                            // A server search happens only when the account setting equals "1" and
                            // the server protocol version is at least 6; otherwise only the local
                            // filter applies.
                            if (StringUtils.equalsIgnoreCase(TrillianAPI.GetInstance().GetCurrentAstraAccount()
                                    .getSetting("trillian.contacts.search.impp"), "1")
                                    && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 6) {
                                // From three characters on, the search is scheduled 1000 ms later.
                                // A shorter query bumps the counter so that any pending search is
                                // dropped. Example: deleting back from "abc" to "ab" cancels the
                                // search for "abc".
                                if (newText.length() >= 3) {
                                    shareActivity.setSearchSpinnerVisible(true);
                                    int requestId = ++searchRequestCounter;
                                    ActivityNavigator.uiHandler.postDelayed(new DelayedContactSearch(shareActivity, requestId, newText), 1000L);
                                } else {
                                    ++searchRequestCounter;
                                    shareActivity.setSearchSpinnerVisible(false);
                                }
                            }
                            // Local filtering applies to every query, whether or not a server
                            // search started. cancelRefresh and setFilter each have their own
                            // try, so a failure in one does not skip the other.
                            try {
                                shareActivity.contactList.cancelRefresh();
                            } catch (Throwable th4) {
                                ErrorLogger.error("Trillian/UI", "::SetSearchPattern: exception: " + th4.toString());
                            }
                            try {
                                shareActivity.contactList.setFilter(newText);
                            } catch (Throwable th5) {
                                ErrorLogger.error("Trillian/UI", "::SetSearchPattern: exception: " + th5.toString());
                            }
                        } else {
                            // An empty or null query drops any pending server search, hides the
                            // spinner and clears the local filter.
                            ++searchRequestCounter;
                            shareActivity.setSearchSpinnerVisible(false);
                            try {
                                shareActivity.contactList.cancelRefresh();
                            } catch (Throwable th6) {
                                ErrorLogger.error("Trillian/UI", "::onQueryTextChange: exception: " + th6.toString());
                            }
                            try {
                                shareActivity.contactList.setFilter(newText);
                            } catch (Throwable th7) {
                                ErrorLogger.error("Trillian/UI", "::onQueryTextChange: exception: " + th7.toString());
                            }
                        }
                    } catch (Throwable th8) {
                        ErrorLogger.log(th8, new StringBuilder("::onQueryTextChange: exception: "), "Trillian/UI");
                    }
                    // Returning true marks every change as handled, even when an exception was
                    // logged.
                    return true;
                }
            });
            Intent intent2 = getIntent();
            Bundle extras = intent2.getExtras();
            String action = intent2.getAction();
            String type = intent2.getType();
            // All shared fields are cleared first, so leftovers from an earlier forward never go
            // out with an incoming share.
            if (Intent.ACTION_SEND.equalsIgnoreCase(action)) {
                sharedText = null;
                sharedFilePaths = null;
                sharedUrls = null;
                sharedFileNames = null;
                sharedThumbnails = null;
                isShareMode = true;
                // A plain-text share becomes sharedText and falls through to showSharePreview
                // below.
                if (StringUtils.equalsIgnoreCase(type, "text/plain") && intent2.getStringExtra(Intent.EXTRA_TEXT) != null) {
                    try {
                        String stringExtra = intent2.getStringExtra(Intent.EXTRA_TEXT);
                        if (stringExtra != null) {
                            sharedText = stringExtra;
                        }
                    } catch (Throwable th5) {
                        ErrorLogger.log(th5, new StringBuilder("::getType: exception: "), "Trillian/UI");
                    }
                } else if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri;
                    try {
                        uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    } catch (Throwable th4) {
                        ErrorLogger.error("Trillian/UI", "::getStringExtra: exception: " + th4.toString());
                        // If the stream extra cannot be read, the preview is shown with nothing
                        // set, and that closes the screen.
                        showSharePreview();
                        return;
                    }
                    // Only content and file uris outside the app's data directories are copied.
                    // Example: a file uri inside dataDir is refused by isAppPrivateFileUri,
                    // nothing is set, and showSharePreview closes the screen.
                    if (uri != null && (uri.toString().startsWith("content") || uri.toString().startsWith("file"))
                            && !isAppPrivateFileUri(this, uri)) {
                        preparingGroup.setVisibility(View.VISIBLE);
                        contactList.setVisibility(View.INVISIBLE);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        getSupportActionBar().setTitle("");
                        // Set before the thread starts, so a menu rebuilt meanwhile has no send
                        // item. The early return leaves showSharePreview to the loader.
                        isPreparing = true;
                        new Thread(new UriLoader(this, uri)).start();
                        return;
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(action)) {
                sharedText = null;
                sharedFilePaths = null;
                sharedUrls = null;
                sharedFileNames = null;
                sharedThumbnails = null;
                isShareMode = true;
                // A missing or empty list falls through to showSharePreview with nothing set,
                // which closes the screen.
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    ArrayList<? extends Parcelable> arrayList;
                    try {
                        arrayList = intent2.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    } catch (Throwable th6) {
                        ErrorLogger.error("Trillian/UI", "::CopyFileToCache: exception: " + th6.toString());
                        showSharePreview();
                        return;
                    }
                    if (arrayList != null && !arrayList.isEmpty()) {
                        preparingGroup.setVisibility(View.VISIBLE);
                        contactList.setVisibility(View.INVISIBLE);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        getSupportActionBar().setTitle("");
                        isPreparing = true;
                        new Thread(new UriListLoader(this, arrayList)).start();
                        return;
                    }
                }
            }
            // For a forward, which carries none of the send actions, the fields set by
            // startForward or shareText are kept and previewed.
            showSharePreview();
            return;
        }
        // Invisible rather than gone, so the list keeps its layout space while hidden.
        preparingGroup.setVisibility(View.VISIBLE);
        contactList.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onContactAvatarChanged(ContactList.Contact contact) {
    }

    @Override
    public final void onReconnecting(final boolean reconnecting) {
        // The callback may come from any thread, so the view is changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ShareActivity.this.reconnectingBar.setVisibility(reconnecting ? View.VISIBLE : View.GONE);
                } catch (Throwable th) {
                    ErrorLogger.log(th, new StringBuilder("::OnReconnecting: exception: "), "Trillian/UI");
                }
            }
        });
    }

    /**
     * Resolves with references followed. Returns defaultColor when the attribute is missing or no
     * color can be read.
     */
    public final int resolveThemeColor(int attr, int defaultColor) {
        try {
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(attr, typedValue, true)) {
                int type = typedValue.type;
                // Any other type is read through its resource id, and any failure returns
                // defaultColor.
                if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    return typedValue.data;
                }
                int resourceId = typedValue.resourceId;
                if (resourceId != 0) {
                    return getColor(resourceId);
                }
            }
        } catch (Throwable th) {
        }
        return defaultColor;
    }

    @Override
    public final void onLoggedInAndReady(AstraAccountsStorage.AstraAccount account) {
        // Login can finish on another thread; the refresh reruns setupScreen on the UI thread so
        // the waiting screen goes on.
        runOnUiThread(new ShareSessionRefresher(this));
    }

    @Override
    public final void onContactGroupChanged(ContactList.Contact contact) {
    }

    @Override
    public final void onGroupsChanged() {
    }

    @Override
    public final void finish() {
        super.finish();
        // Called after super.finish() so that leaving plays the pop animations matching those
        // registered by startForward.
        overridePendingTransition(com.belravo.trillian.android.R.anim.m3_shared_axis_x_pop_enter,
                com.belravo.trillian.android.R.anim.m3_shared_axis_x_pop_exit);
    }

    @Override
    public final void onAccountsChanged() {
    }

    @Override
    public final void onAccountAdded(AstraAccountsStorage.AstraAccount account) {
    }

    public final void setSearchSpinnerVisible(final boolean visible) {
        // Posted to the UI handler, so callers on any thread may use it.
        ActivityNavigator.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    View view = ShareActivity.this.findViewById(com.belravo.trillian.android.R.id.app_bar_progress_spinner);
                    if (view != null) {
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                        // Asks for a new layout so the toolbar makes room for the spinner or
                        // closes the gap it leaves.
                        view.requestLayout();
                    }
                } catch (Throwable th) {
                    ErrorLogger.log(th, new StringBuilder("::SetSearchSpinner: exception: "), "Trillian/UI");
                }
            }
        });
    }

    @Override
    public final void onAccountsCleared() {
    }

    @Override
    public final void onAccountUpdated(AstraAccountsStorage.AstraAccount account) {
    }

    @Override
    public final void onSessionOptionsLoading(AstraAccountsStorage.AstraAccount account, String optionName, String optionValue) {
    }

    @Override
    public final void onDomainPolicySet(AstraAccountsStorage.AstraAccount account) {
    }

    // The send item's enabled state follows the selection, so the menu is rebuilt.
    @Override
    public final void onSelectionChanged(Vector selected) {
        // Rebuilding runs onPrepareOptionsMenu, which enables the send item only when a contact is
        // selected.
        invalidateOptionsMenu();
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean matchesExternal(ContactList.Contact contact) {
        // Lets the tree view keep only contacts that may receive the shared files, checked without
        // showing an alert.
        return canShareWith(contact, false);
    }

    @Override
    public final void onContactBlocked(ContactList.Contact contact) {
    }

    @Override
    public final void onContactUnblocked(ContactList.Contact contact) {
    }

    @Override
    public final void onContactTypingChanged(ContactList.Contact contact) {
    }

    @Override
    public final void onContactPresenceChanged(ContactList.Contact contact) {
    }

    @Override
    public final void onSessionOptionsFinished(AstraAccountsStorage.AstraAccount account) {
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.belravo.trillian.android.R.layout.share_with_screen);
        ProgressBar progressSpinner = (ProgressBar) findViewById(com.belravo.trillian.android.R.id.progress_spinner);
        preparingGroup = findViewById(com.belravo.trillian.android.R.id.share_preparing_group);
        Toolbar toolbar = (Toolbar) findViewById(com.belravo.trillian.android.R.id.toolbar);
        reconnectingBar = findViewById(com.belravo.trillian.android.R.id.ReconnectingBar);
        activeCallBar = (LaunchPadScreen.ActiveCallBar) findViewById(com.belravo.trillian.android.R.id.ActiveCallBar);
        composeHeader = findViewById(com.belravo.trillian.android.R.id.share_compose_header);
        captionEdit = (EditText) findViewById(com.belravo.trillian.android.R.id.share_caption);
        previewThumbnail = (ImageView) findViewById(com.belravo.trillian.android.R.id.share_preview_thumbnail);
        previewText = (TextView) findViewById(com.belravo.trillian.android.R.id.share_preview_text);
        activeCallBar.setOnClickListener(new ActiveCallBarClickListener());
        contactList = (ContactListTreeView) findViewById(android.R.id.list);
        // The key and flags below configure the tree view for this screen; the filter starts empty
        // with every group expanded.
        contactList.setAccountKey("share with");
        contactList.setFlags(216);
        contactList.setFilter(null);
        contactList.expandAll();
        Toolbar actionToolbar = (Toolbar) findViewById(com.belravo.trillian.android.R.id.toolbar);
        if (actionToolbar != null) {
            setSupportActionBar(actionToolbar);
        }
        // The home button shows as up; onOptionsItemSelected finishes the screen for it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        // The forward title is the default; showSharePreview and onResume switch to the share
        // title when isShareMode is set.
        getSupportActionBar().setTitle(com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Title_Forward);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the new intent, so the next setupScreen treats it as not yet
        // handled.
        setIntent(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id 1 is the send item added in onPrepareOptionsMenu.
        if (itemId != 1) {
            if (itemId != android.R.id.home) {
                return super.onOptionsItemSelected(item);
            }
            finish();
            return true;
        }
        Vector<ContactList.Contact> contacts = selectedContacts;
        try {
            // Refreshes selectedContacts from the tree view's current selection before sending.
            contactList.collectSelected(contacts);
            String caption;
            // The caption is trimmed, so a caption of only spaces is not sent.
            if (captionEdit != null && captionEdit.getText() != null) {
                caption = captionEdit.getText().toString().trim();
            } else {
                caption = "";
            }
            boolean sent = false;
            for (ContactList.Contact contact : contacts) {
                // The first refused contact ends the whole send with an alert that closes the
                // screen; contacts earlier in the vector have already been sent to.
                if (!canShareWith(contact, true)) {
                    return true;
                }
                MessageWindows.MessageWindow conversation = MessageWindows.getInstance().getConversation(contact, true);
                if (caption.length() > 0) {
                    MessageWindowActivity.sendMessage(conversation, caption);
                    sent = true;
                }
                // With files present, the continue below skips sharedText for this contact, so
                // only the caption and the files go out.
                if (sharedFilePaths != null) {
                    for (int index = 0; index < sharedFilePaths.size(); index++) {
                        String url = sharedUrls != null && index < sharedUrls.size() && sharedUrls.elementAt(index).length() > 0
                                ? sharedUrls.elementAt(index) : null;
                        // A path that is an http link is sent as a plain text message.
                        if (sharedFilePaths.elementAt(index).startsWith("http")) {
                            MessageWindowActivity.sendMessage(conversation, sharedFilePaths.elementAt(index));
                        } else {
                            // Names and thumbnails are optional; a shorter or null vector gives
                            // null for that index.
                            String fileName = sharedFileNames != null && index < sharedFileNames.size() ? sharedFileNames.elementAt(index) : null;
                            String thumbnail = sharedThumbnails != null && index < sharedThumbnails.size() ? sharedThumbnails.elementAt(index) : null;
                            String filePath = sharedFilePaths.elementAt(index);
                            // The shared path is passed as the original path only for incoming
                            // shares, not for forwards: only the share's own copy goes when the
                            // user cancels the file.
                            String originalPath = isShareMode ? sharedFilePaths.elementAt(index) : null;
                            NewMessageBar.AddSendingOfFileElementRequest(null, conversation, null, filePath, url, false, true,
                                    originalPath != null ? Uri.parse(originalPath) : null, false, fileName, thumbnail);
                        }
                        sent = true;
                    }
                    // Queued once per contact, after all of that contact's files were added.
                    JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new PostSendTask(conversation));
                    continue;
                }
                if (sharedText != null && sharedText.length() > 0) {
                    MessageWindowActivity.sendMessage(conversation, sharedText);
                    // A text waiting for the window to open goes out with its pending messages, as files do.
                    JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new PostSendTask(conversation));
                    sent = true;
                }
            }
            // The screen closes only when something was sent. Example: a forward whose text is
            // empty, with no caption and no files, leaves the screen open.
            if (sent) {
                StringUtils.hideKeyboard(getWindow().getDecorView());
                finish();
            }
            return true;
        } catch (Throwable th) {
            ErrorLogger.log(th, new StringBuilder("::ForwardAction: exception: "), "Trillian/UI");
            return true;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes everything onResume set up, so a paused screen gets no list, account or
        // application callbacks.
        contactList.detachModel();
        contactList.setCallback(null);
        AstraAccountsStorage.getInstance().removeListener(this);
        TrillianApplication.instance.removeListener(this);
        ContactList.getInstance().removeListener(this);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // While a loader runs, the menu has no send item, so nothing can be sent before the files
        // are ready.
        if (isPreparing) {
            return true;
        }
        // Rebuilt on each invalidation; the label is Share for incoming shares and Forward for
        // forwards.
        MenuItem sendItem = menu.add(0, 1, 0, getResources().getText(isShareMode
                ? com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Title
                : com.belravo.trillian.android.R.string.TEXT__Button__Forward));
        sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        contactList.collectSelected(selectedContacts);
        // Enabled only when at least one contact is selected.
        sendItem.setEnabled(!selectedContacts.isEmpty());
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        contactList.attachModel();
        contactList.setCallback(this);
        // addListener skips a listener already added, so repeated resumes do not add it twice.
        AstraAccountsStorage.getInstance().addListener(this);
        TrillianApplication.instance.addListener(this);
        ContactList.getInstance().addListener(this);
        // Reconnect changes that came while paused were missed, because the listeners were
        // removed, so the current state is read here.
        reconnectingBar.setVisibility(TrillianAPI.GetInstance().IsInReconnectingState() ? View.VISIBLE : View.GONE);
        AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(activeCallBar);
        // Runs after the listeners are added, so a login that completes during setup still
        // triggers onLoggedInAndReady.
        setupScreen();
        // Skipped while preparing, because the preparing state keeps the title blank until
        // showSharePreview.
        if (isShareMode && !isPreparing) {
            getSupportActionBar().setTitle(com.belravo.trillian.android.R.string.TEXT__ShareWithScreen__Title);
        }
    }

    @Override
    public final void onDisconnected() {
    }

    @Override
    public final void onContactFoundInSearch(ContactList.Contact contact) {
        // Each contact found by a server search causes a list refresh on the UI handler.
        ActivityNavigator.uiHandler.post(new ShareListRefresher(this));
    }

    @Override
    public final void onUserSearchCompleted(String query, String result) {
        // Replies to older queries leave the spinner alone; only the reply to the search started
        // last hides it.
        if (StringUtils.equalsSafe(searchPattern, query)) {
            setSearchSpinnerVisible(false);
        }
    }

    // Copies a single shared uri into the cache off the UI thread, then shows the preview.
    static class UriLoader implements Runnable {
        private final ShareActivity activity;
        private final Uri uri;

        UriLoader(ShareActivity shareActivity, Uri uri) {
            this.activity = shareActivity;
            this.uri = uri;
        }

        @Override
        public final void run() {
            // The name, the thumbnail and the cached copy are fetched one after another on this
            // worker thread; the thumbnail and the copy each read the uri again.
            final Uri uri = this.uri;
            final ShareActivity shareActivity = this.activity;
            try {
                final String displayName = ShareActivity.getDisplayNameFromUri(shareActivity, uri);
                final String thumbnail = ShareActivity.loadThumbnailFromUri(shareActivity, uri);
                final String cachedPath = ShareActivity.copyFileToCache(shareActivity, uri.toString());
                // The static fields are written only on the UI thread, where showSharePreview and
                // the send action read them.
                shareActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // If the screen closed during the copy, the results are dropped and
                        // nothing is shown.
                        if (!shareActivity.isFinishing() && !shareActivity.isDestroyed()) {
                            // A failed copy leaves the fields null, as setupScreen cleared them,
                            // so showSharePreview closes the screen.
                            if (cachedPath != null) {
                                ShareActivity.sharedFilePaths = new Vector<>(1);
                                ShareActivity.sharedFileNames = new Vector<>(1);
                                ShareActivity.sharedThumbnails = new Vector<>(1);
                                ShareActivity.sharedFilePaths.add(cachedPath);
                                ShareActivity.sharedFileNames.add(displayName);
                                ShareActivity.sharedThumbnails.add(thumbnail);
                            }
                            shareActivity.showSharePreview();
                        }
                    }
                });
            } catch (Throwable th) {
                // Even after an unexpected error the preview step runs, so the screen does not
                // stay in the preparing state.
                ErrorLogger.error("Trillian/UI", "::CopyFileToCache: exception: " + th.toString());
                shareActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!shareActivity.isFinishing() && !shareActivity.isDestroyed()) {
                            shareActivity.showSharePreview();
                        }
                    }
                });
            }
        }
    }

    // Copies several shared uris into the cache off the UI thread, then shows the preview.
    static class UriListLoader implements Runnable {
        private final ShareActivity activity;
        private final ArrayList<? extends Parcelable> uris;

        UriListLoader(ShareActivity shareActivity, ArrayList<? extends Parcelable> uris) {
            this.activity = shareActivity;
            this.uris = uris;
        }

        @Override
        public final void run() {
            final ShareActivity shareActivity = this.activity;
            try {
                final Vector<String> filePaths = new Vector<>();
                final Vector<String> fileNames = new Vector<>();
                final Vector<String> thumbnails = new Vector<>();
                ArrayList<? extends Parcelable> arrayList = this.uris;
                // Each uri is processed in turn; uris that are not content or file uris, or that
                // are private, are skipped.
                int size = arrayList.size();
                int i = 0;
                while (i < size) {
                    Object item = arrayList.get(i);
                    i++;
                    // A list element that is not a Uri throws here; the catch below then shows the
                    // preview with nothing new set.
                    Uri uri = (Uri) item;
                    if (!uri.toString().startsWith("content") && !uri.toString().startsWith("file")) {
                        continue;
                    }
                    if (ShareActivity.isAppPrivateFileUri(shareActivity, uri)) {
                        continue;
                    }
                    String displayName = ShareActivity.getDisplayNameFromUri(shareActivity, uri);
                    String thumbnail = ShareActivity.loadThumbnailFromUri(shareActivity, uri);
                    String cachedPath = ShareActivity.copyFileToCache(shareActivity, uri.toString());
                    // All three vectors grow together only on a successful copy, so they stay
                    // aligned. Example: of three uris, if the second fails, each vector holds
                    // entries for the first and the third.
                    if (cachedPath != null) {
                        filePaths.add(cachedPath);
                        fileNames.add(displayName);
                        thumbnails.add(thumbnail);
                    }
                }
                shareActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!shareActivity.isFinishing() && !shareActivity.isDestroyed()) {
                            // The fields are replaced only when at least one file was copied;
                            // otherwise they stay null and the screen closes.
                            if (!filePaths.isEmpty()) {
                                ShareActivity.sharedFilePaths = filePaths;
                                ShareActivity.sharedFileNames = fileNames;
                                ShareActivity.sharedThumbnails = thumbnails;
                            }
                            shareActivity.showSharePreview();
                        }
                    }
                });
            } catch (Throwable th) {
                ErrorLogger.error("Trillian/UI", "::CopyFileToCache: exception: " + th.toString());
                shareActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!shareActivity.isFinishing() && !shareActivity.isDestroyed()) {
                            shareActivity.showSharePreview();
                        }
                    }
                });
            }
        }
    }

    // Makes the preview of a shared video (a frame at 120 dp) off the UI thread.
    static class VideoPreviewTask implements Runnable {
        private final ShareActivity activity;
        private final String path;
        private final int size;

        VideoPreviewTask(ShareActivity activity, String path, int size) {
            this.activity = activity;
            this.path = path;
            this.size = size;
        }

        @Override
        public final void run() {
            Bitmap frame = null;
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                // Reads the cached local file, not the original uri.
                retriever.setDataSource(path);
                // Without a time argument, the retriever chooses the frame.
                frame = retriever.getFrameAtTime();
                if (frame != null) {
                    // Scales and centre-crops the frame to a square of the preview size.
                    frame = android.media.ThumbnailUtils.extractThumbnail(frame, size, size);
                }
            } catch (Throwable th) {
                ErrorLogger.log(th, new StringBuilder("::VideoPreview: exception: "), "Trillian/UI");
            } finally {
                try {
                    // The retriever is released on both paths, and a failure to release is
                    // ignored.
                    retriever.release();
                } catch (Throwable th) {
                }
            }
            // A null frame, from a failure or an empty result, makes showPreview hide the
            // thumbnail.
            showPreview(activity, frame);
        }
    }

    // Makes the waveform preview of a shared audio file (its duration under the bars) off the UI thread.
    static class AudioPreviewTask implements Runnable {
        private final ShareActivity activity;
        private final String path;
        private final int size;
        private final int backgroundColor;
        private final int barColor;
        private final int textColor;

        AudioPreviewTask(ShareActivity activity, String path, int size, int backgroundColor, int barColor, int textColor) {
            this.activity = activity;
            this.path = path;
            this.size = size;
            this.backgroundColor = backgroundColor;
            this.barColor = barColor;
            this.textColor = textColor;
        }

        @Override
        public final void run() {
            long durationMs = 0L;
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // The duration metadata is in milliseconds. If it is missing or unparsable,
                // durationMs stays 0 and the bitmap shows the fixed label.
                String duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    durationMs = Long.parseLong(duration);
                }
            } catch (Throwable th) {
                ErrorLogger.log(th, new StringBuilder("::AudioPreview: exception: "), "Trillian/UI");
            } finally {
                try {
                    retriever.release();
                } catch (Throwable th) {
                }
            }
            // No levels are passed, so the bars have a uniform height.
            showPreview(activity, createAudioPreviewBitmap(size, backgroundColor, null, barColor, textColor, durationMs));
        }
    }

    // Shows a preview made off the UI thread, unless the screen went away meanwhile.
    static void showPreview(final ShareActivity activity, final Bitmap bitmap) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // The task finishes after the screen may have closed; nothing is touched then, or
                // when the layout lacks the thumbnail view.
                if (activity.isFinishing() || activity.isDestroyed() || activity.previewThumbnail == null) {
                    return;
                }
                if (bitmap != null) {
                    activity.previewThumbnail.setImageBitmap(bitmap);
                    activity.previewThumbnail.setVisibility(View.VISIBLE);
                } else {
                    activity.previewThumbnail.setVisibility(View.GONE);
                }
            }
        });
    }

    // The session came up or went down: the screen is set up again for the new state.
    static class ShareSessionRefresher implements Runnable {
        private final ShareActivity activity;

        ShareSessionRefresher(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Skipped once the screen is finishing. Otherwise the reconnecting bar, the screen
            // state and the menu are brought up to date together.
            if (!activity.isFinishing()) {
                activity.reconnectingBar.setVisibility(TrillianAPI.GetInstance().IsInReconnectingState() ? View.VISIBLE : View.GONE);
                activity.setupScreen();
                activity.invalidateOptionsMenu();
            }
        }
    }

    // Search results changed: the contact list shows them.
    static class ShareListRefresher implements Runnable {
        private final ShareActivity activity;

        ShareListRefresher(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Posted by the contact list callbacks, so this runs on the UI handler.
            activity.contactList.refreshList();
        }
    }

    // Tapping the active call bar brings up the call screen.
    static class ActiveCallBarClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            AVCallStuff.GetInstance().DisplayActiveCallScreen();
        }
    }

    // The files added to a chat's send list go out together. Each file joins the list through a post
    // to the UI thread from this job thread, so the send is posted after them and runs there.
    static class PostSendTask implements Runnable {
        private final MessageWindows.MessageWindow window;

        PostSendTask(MessageWindows.MessageWindow window) {
            this.window = window;
        }

        @Override
        public final void run() {
            // The second post lands behind the earlier per-file posts, so they are already in the
            // send list when SendPendingMessages runs.
            ActivityQueue.getInstance().post(() -> NewMessageBar.SendPendingMessages(0, window));
        }
    }

    // A server search for the query, run only if no newer keystroke came within the delay.
    static class DelayedContactSearch implements Runnable {
        private final ShareActivity activity;
        private final int requestId;
        private final String query;

        DelayedContactSearch(ShareActivity activity, int requestId, String query) {
            this.activity = activity;
            this.requestId = requestId;
            this.query = query;
        }

        @Override
        public final void run() {
            // A newer keystroke has bumped the counter since this was posted, so this search is
            // stale and is dropped.
            if (requestId != searchRequestCounter) {
                return;
            }
            if (TrillianAPI.GetInstance().UserSearchByQuery(query)) {
                // onUserSearchCompleted matches replies against it.
                activity.searchPattern = query;
            } else {
                // When the search cannot be started, the spinner is hidden here rather than left
                // for onUserSearchCompleted.
                activity.setSearchSpinnerVisible(false);
            }
        }
    }
}
