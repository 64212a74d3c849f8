/*
 * Keeps a static registry of in-app browser screens keyed by an integer id and shows each one in a
 * WebView activity. openScreen registers a BrowserScreen and loads its URL. When no activity is
 * attached yet, the URL is stored and the activity is started with the id in its intent; the
 * activity then looks the screen up, attaches itself and loads that URL. Page start, finish,
 * error, URL-loading and close events go to the screen's BrowserCallback with its id. removeScreen
 * finishes the activity and drops the entry, after which link loads in that WebView are blocked.
 */
package com.belravo.trillian.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class BrowserSessionStuff {
    /**
     * Shared by every static method and read or written only under the class monitor; the static
     * synchronized modifiers and the inner blocks lock that same monitor, which a thread may
     * re-enter. 3 is only the initial capacity.
     */
    private static SparseArray screens = new SparseArray(3);

    /**
     * Every method receives the screen id, so one callback can serve several screens; the WebView
     * client below passes null postData to onUrlLoading.
     */
    public interface BrowserCallback {
        void onPageError(int screenId, int errorCode, String description);

        void onPageLoaded(int screenId, String url);

        void onScreenClosed(int screenId);

        void onUrlLoading(int screenId, String url, byte[] postData);
    }

    /**
     * Pairs a registered id and callback with the activity that currently shows it; activity stays
     * null until BrowserActivity.onCreate attaches itself.
     */
    public static final class BrowserScreen {
        BrowserActivity activity;
        private BrowserCallback callback;
        /**
         * Set by load when no activity exists yet; onCreate loads it as the first page.
         */
        private String pendingUrl;
        private int screenId;
        /**
         * Header text; when null, no title bar is added.
         */
        private String title;

        public static final class BrowserActivity extends BaseActivity {
            private LinearLayout contentLayout;
            private String currentUrl;
            private ProgressDialog progressDialog;
            /**
             * Looked up in the registry by the id from the intent; onCreate finishes the activity
             * when it is missing.
             */
            private BrowserScreen screen;
            /**
             * Created only when the screen has a title, which is why the page-title update checks
             * it for null.
             */
            private TextView titleView;
            private WebView webView;

            private class BrowserWebViewClient extends WebViewClient {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String title = BrowserActivity.this.webView.getTitle();
                    if (title != null && title.length() > 0 && BrowserActivity.this.titleView != null) {
                        try {
                            BrowserActivity.this.titleView.setText(title);
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        BrowserActivity.this.progressDialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    BrowserActivity.this.screen.callback.onPageLoaded(BrowserActivity.this.screen.screenId, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    try {
                        // Shown at every page start and dismissed in onPageFinished.
                        BrowserActivity.this.progressDialog.show();
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    BrowserActivity.this.screen.callback.onPageError(BrowserActivity.this.screen.screenId, errorCode, description);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    BrowserActivity.this.screen.callback.onUrlLoading(BrowserActivity.this.screen.screenId, url, null);
                    // Block further loading once the callback has removed this screen
                    return !BrowserSessionStuff.hasScreen(BrowserActivity.this.screen.screenId);
                }
            }

            /**
             * Builds a bold, ellipsized, full-width header with the title icon at its start.
             * contentLayout must already exist, and the header is added before the web view so it
             * sits above it.
             */
            private void addTitleBar() {
                if (this.screen.title != null) {
                    Drawable dr = getResources().getDrawable(DrawableIds.titleIcon);
                    this.titleView = new TextView(this);
                    this.titleView.setText(this.screen.title);
                    this.titleView.setTextColor(-1);
                    this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    this.titleView.setBackgroundColor(-9599820);
                    this.titleView.setPadding(6, 4, 4, 4);
                    this.titleView.setCompoundDrawablePadding(6);
                    this.titleView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                    this.titleView.setEllipsize(TextUtils.TruncateAt.END);
                    this.titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.contentLayout.addView(this.titleView);
                }
            }

            /**
             * Adds a full-size WebView with JavaScript enabled and both scroll bars hidden, with
             * BrowserWebViewClient receiving its navigation events.
             */
            private void setupWebView() {
                this.webView = new WebView(this);
                this.webView.setVerticalScrollBarEnabled(false);
                this.webView.setHorizontalScrollBarEnabled(false);
                this.webView.setWebViewClient(new BrowserWebViewClient());
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                this.contentLayout.addView(this.webView);
            }

            /**
             * load calls this directly when the screen already has an activity.
             */
            public final void loadUrl(String url) {
                this.currentUrl = url;
                this.webView.loadUrl(url);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
                try {
                    this.screen = BrowserSessionStuff.getScreen(getIntent().getIntExtra("com.belravo.trillian.android.BrowserSessionStuff.BrowserScreen.BrowserActivity.screenID", -10000));
                } catch (Throwable ignored) {
                }
                if (this.screen == null) {
                    finish();
                    return;
                }
                this.screen.activity = this;
                this.currentUrl = this.screen.pendingUrl;
                this.contentLayout = new LinearLayout(this);
                this.contentLayout.setOrientation(LinearLayout.VERTICAL);
                addTitleBar();
                setupWebView();
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.progressDialog.setMessage("Loading...");
                addContentView(this.contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                loadUrl(this.currentUrl);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                try {
                    this.webView.stopLoading();
                } catch (Throwable ignored) {
                }
                try {
                    this.progressDialog.dismiss();
                } catch (Throwable ignored) {
                }
                try {
                    this.screen.callback.onScreenClosed(this.screen.screenId);
                } catch (Throwable ignored) {
                }
            }
        }

        public BrowserScreen(int screenId, BrowserCallback callback, String headerTitle) {
            this.screenId = screenId;
            this.callback = callback;
            this.title = headerTitle;
        }

        /**
         * With an attached activity the URL loads at once. Otherwise it becomes pendingUrl, and
         * the activity is started through the activity queue with this screen's id as the extra
         * that onCreate reads.
         */
        public final void load(String url) {
            if (this.activity != null) {
                this.activity.loadUrl(url);
                return;
            }
            this.pendingUrl = url;
            ActivityQueue.postShowActivity(BrowserActivity.class, false, new ActivityQueue.IntentConfigurer() {
                @Override
                public void configure(Intent intent) {
                    intent.putExtra("com.belravo.trillian.android.BrowserSessionStuff.BrowserScreen.BrowserActivity.screenID", BrowserScreen.this.screenId);
                }
            });
        }
    }

    /**
     * Unknown ids are ignored. The finish call is guarded because activity is null when the screen
     * was never shown; the entry is removed in either case, which makes hasScreen false for later
     * link clicks.
     */
    public static final synchronized void removeScreen(int screenId) {
        synchronized (BrowserSessionStuff.class) {
            BrowserScreen eScreen = (BrowserScreen) screens.get(screenId);
            if (eScreen != null) {
                try {
                    eScreen.activity.finish();
                } catch (Throwable ignored) {
                }
                screens.remove(screenId);
            }
        }
    }

    /**
     * Registering before load lets the activity started by load find the screen; an existing entry
     * with the same id is replaced without finishing its activity.
     */
    public static final synchronized void openScreen(int screenId, String url, String headerTitle, BrowserCallback callback) {
        synchronized (BrowserSessionStuff.class) {
            BrowserScreen newScreen = new BrowserScreen(screenId, callback, headerTitle);
            screens.put(screenId, newScreen);
            newScreen.load(url);
        }
    }

    /**
     * Used by BrowserActivity.onCreate; returns null for an unregistered id.
     */
    private static final synchronized BrowserScreen getScreen(int screenId) {
        BrowserScreen browserScreen;
        synchronized (BrowserSessionStuff.class) {
            browserScreen = (BrowserScreen) screens.get(screenId);
        }
        return browserScreen;
    }

    /**
     * Checked by the WebView client after each onUrlLoading callback.
     */
    public static final synchronized boolean hasScreen(int screenId) {
        boolean found = true;
        synchronized (BrowserSessionStuff.class) {
            if (screens.indexOfKey(screenId) < 0) {
                found = false;
            }
        }
        return found;
    }
}
