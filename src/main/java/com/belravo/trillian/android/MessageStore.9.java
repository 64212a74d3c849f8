package com.belravo.trillian.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

abstract class MessageStore implements View.OnCreateContextMenuListener {
    public static final boolean DEBUG_LAYOUT;
    private static int defaultPadding = 10;
    private static int defaultSpacing = 20;
    private static int baseMargin = 0;
    private static int avatarWidth2 = 15;
    private static Bitmap defaultAvatarBitmap = ((BitmapDrawable) TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.resourceIdLowerZ2)).getBitmap();
    /**
     * This must stay below defaultAvatarBitmap, because static fields initialise in textual order
     * and the SpinAnimation constructor reads that bitmap's width and height.
     */
    private static SpinAnimation spinAnimation = new SpinAnimation();

    ArgRunnable scrollRunnable = new ArgRunnable(-1) {
        @Override
        public void run() {
            MessageStore.this.scrollBy(this.intValue, false);
        }
    };
    private MessageWindows.MessageWindow chatManager;
    private MessagesView messagesView;
    private Object backingList;
    boolean attached = false;

    private ConversationListener listener = new ConversationListener();
    private int bubbleWidth;
    private int viewWidth;
    private StyledTextPaint dividerSkin;
    private StyledTextPaint defaultIcon;
    private StyledTextPaint mWarningPaint;
    private int avatarSize2;
    private long lastUpdateTime = System.currentTimeMillis();
    private int scrollOffset;
    private int dragOffset = 0;
    private int anchorOffset = 0;
    private int layoutTop;
    private int contentHeight;
    private ChatMessageItem anchorBubble;
    private int anchorIndex = -1;
    private int selectedIndex = -1;
    private int firstVisibleIndex = -1;
    private ChatMessageItem activeItem;
    private int pendingIndex = -1;
    private boolean autoScroll = true;
    private boolean autoScrollEnabled = true;
    private boolean firstLayout = true;
    private boolean hasChanged;
    private boolean hasPendingUpdate;
    private boolean hasPendingSkin;
    private boolean isTablet;
    private boolean isLocked;
    private boolean contextMenuOpen;
    private boolean scrolledToEnd;
    private ChatMessageItem firstItem;
    private int firstIndex = -1;
    private int bottomVisibleIndex;
    private int offsetSample;
    private int bottomLimit;
    private Vector changedItems;
    private StyledTextPaint groupBackground;
    private Vector imageItems;
    private boolean batchMode;
    private DateFormat timeFormat;
    private OvershootSlideAnimation slideAnimation;
    private StyledTextPaint incomingBackground;
    private StyledTextPaint dateStyle;
    private final int avatarSize;
    private final int editedType;
    private final int innerPadding;
    private final int headerHeight;
    private final int footerHeight;

    public void buildContextMenu(Menu contextMenu) {
        // Sharing is off only when the feature is enabled and its value is 0. If the feature is
        // absent, sharing stays allowed.
        boolean allowShare = AstraAccountsStorage.getInstance().getCurrentAccount().isFeatureEnabled("trillian.media.sharing") && AstraAccountsStorage.getInstance().getCurrentAccount().getFeatureValue("trillian.media.sharing") == 0 ? false : true;
        Resources res = TrillianApplication.getAppContext().getResources();
        try {
            // DateSeparatorItem passes 100 in the constructor position where MessageParseListener
            // passes the message type, and items of types 100 and 150 get no menu at all.
            if (this.activeItem != null && this.activeItem.getItemType() != 100 && this.activeItem.getItemType() != 150) {
                boolean z;
                // z is true only for items with neither kind of attachment. Such items get the
                // copy entry and, if editable, the edit entry.
                if (this.activeItem.hasSingleAttachment() || this.activeItem.hasAttachment()) {
                    z = false;
                } else {
                    z = true;
                }
                boolean origLink = false;
                // A remote link counts only if a single remote attachment has a fallback URL, or
                // if a link attachment's URL starts with "http".
                if ((this.activeItem.hasSingleAttachment() && this.activeItem.getAttachmentItem().isRemote() && this.activeItem.getAttachmentItem().getFallbackUrl() != null) || (this.activeItem.hasAttachment() && this.activeItem.getLinkItem().getUrl() != null && this.activeItem.getLinkItem().getUrl().startsWith("http"))) {
                    origLink = true;
                }
                if (z) {
                    contextMenu.add(0, 2, 0, res.getString(ResourceIds4.ha));
                    if (canEditMessage(this.activeItem)) {
                        contextMenu.add(0, 3, 0, res.getString(ResourceIds4.ka));
                    }
                } else if (origLink) {
                    boolean trillianLink = false;
                    String safeUrl = null;
                    if (this.activeItem.hasAttachment()) {
                        safeUrl = this.activeItem.getLinkItem().getUrl();
                    } else if (this.activeItem.hasSingleAttachment()) {
                        safeUrl = this.activeItem.getAttachmentItem().getFallbackUrl();
                    }
                    // The authentication check runs only on a non-empty URL. A link that needs
                    // authentication never gets the share-link entry.
                    if (safeUrl != null && safeUrl.length() > 0) {
                        trillianLink = MediaServerDownloader.isAuthenticationRequired(safeUrl);
                    }
                    if (allowShare && !trillianLink) {
                        contextMenu.add(0, 2, 0, res.getString(ResourceIds4.ia));
                    }
                }
                if (allowShare) {
                    // The else branch covers a single attachment that is not loaded yet and still
                    // needs fetching; it uses the resolved file path. Every other case falls
                    // through to the link attachment's alternate URL.
                    if (!this.activeItem.hasSingleAttachment() || this.activeItem.getAttachmentItem().isLoaded() || !this.activeItem.getAttachmentItem().shouldFetch(true)) {
                        if (this.activeItem.hasAttachment() && this.activeItem.getLinkItem().requestDownload(true)) {
                            String safeUrl2 = this.activeItem.getLinkItem().getAlternateUrl();
                            // Entries are added only for non-null values that are not http or
                            // https, meaning a local path. The save and open ids differ by source
                            // (9/12 for links, 8/11 for attachments), while id 13 is shared.
                            if (!(safeUrl2 == null || safeUrl2.startsWith("http://") || safeUrl2.startsWith("https://"))) {
                                contextMenu.add(0, 9, 0, res.getString(ResourceIds4.ra));
                                contextMenu.add(0, 12, 0, res.getString(ResourceIds4.sa));
                                contextMenu.add(0, 13, 0, res.getString(ResourceIds4.pa));
                            }
                        }
                    } else {
                        String safeUrl3 = this.activeItem.getAttachmentItem().resolveFilePath();
                        if (!(safeUrl3 == null || safeUrl3.startsWith("http://") || safeUrl3.startsWith("https://"))) {
                            contextMenu.add(0, 8, 0, res.getString(ResourceIds4.ra));
                            contextMenu.add(0, 11, 0, res.getString(ResourceIds4.sa));
                            contextMenu.add(0, 13, 0, res.getString(ResourceIds4.pa));
                        }
                    }
                }
                if (shareMessage(this.activeItem, false)) {
                    contextMenu.add(0, 10, 0, res.getString(ResourceIds4.la));
                }
            }
        } catch (Throwable th) {
        }
    }

    protected abstract void onListRefreshed();

    protected abstract void onItemsChanged();

    class ConversationListener implements ContactBase.ContactListener {
        @Override
        public void onMessage(final ContactBase contact, ChatBubbleView.MediaItem item, final String text) {
            try {
                NewMessageBar.showNotification(text, MessageStore.this.chatManager, true, contact.id, 0);
            } catch (Throwable th) {
            }
        }

        @Override
        public void onContact(final ContactBase contact, ChatBubbleView.MediaItem item) {
            try {
                final Vector messageList = MessageStore.this.getMessageList();
                // A completed item that matches the anchor bubble is treated as a pending tap. The
                // anchor is cleared first so the click fires only once, and an item that is no
                // longer in the list is silently dropped.
                if (MessageStore.this.anchorBubble == contact) {
                    MessageStore.this.anchorBubble = null;
                    synchronized (messageList) {
                        int indexOfItem = messageList.indexOf(contact);
                        if (indexOfItem >= 0) {
                            MessageStore.this.selectedIndex = indexOfItem;
                            MessageStore.this.handleClick();
                        }
                    }
                    return;
                }
                // Locks are taken in the order imageItems, then messageList. Any other code that
                // holds both must take them in the same order, or the two threads can deadlock.
                synchronized (MessageStore.this.imageItems) {
                    ChatMessageItem messageItem = (ChatMessageItem) contact;
                    // Only types 0 and 4 with media type 2 are queued, and only in batch mode.
                    // Every other item is ignored here.
                    if (MessageStore.this.batchMode && ((messageItem.getItemType() == 4 || messageItem.getItemType() == 0) && item.getMediaType() == 2)) {
                        // When nothing is playing and the queue is empty, the item starts at once.
                        // Otherwise it waits in imageItems, and onRemoved plays it later.
                        if (ChatBubbleView.isPlaying() || MessageStore.this.imageItems.size() > 0) {
                            synchronized (messageList) {
                                int indexOfItem2 = messageList.indexOf(contact);
                                int count = messageList.size();
                                // Queue this item only when no later item of the same media type follows it
                                boolean hasLaterMedia = false;
                                if (indexOfItem2 >= 0) {
                                    for (int i = indexOfItem2 + 1; i < count; i++) {
                                        ChatMessageItem nextItem = (ChatMessageItem) messageList.elementAt(i);
                                        if (nextItem.hasAttachment() && nextItem.getLinkItem().getMediaType() == 2) {
                                            hasLaterMedia = true;
                                            break;
                                        }
                                    }
                                }
                                if (!hasLaterMedia) {
                                    MessageStore.this.imageItems.add(messageItem);
                                }
                            }
                        } else {
                            item.startAudio();
                        }
                    }
                }
            } catch (Throwable th2) {
            }
        }

        @Override
        public void onCountChanged(final ContactBase contact, final int count) {
            try {
                if (MessageStore.this.messagesView != null) {
                    MessageStore.this.hasChanged = true;
                    // In DEBUG_LAYOUT mode the partial-region redraw is skipped. The whole view is
                    // invalidated instead, on the activity queue.
                    if (MessageStore.DEBUG_LAYOUT) {
                        ActivityQueue.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                MessageStore.getViewCallback(MessageStore.this);
                                try {
                                    MessageStore.this.messagesView.invalidate();
                                } catch (Throwable th) {
                                }
                                if (count == 0 || count == 2) {
                                    try {
                                        MessageStore.getViewCallback(MessageStore.this);
                                    } catch (Throwable th2) {
                                    }
                                }
                            }
                        });
                        return;
                    }
                    // Phones use dragOffset to dragOffset + scrollOffset as the visible range.
                    // Tablets replace it with the parent's scrollY and a height of layoutTop.
                    int top = MessageStore.this.dragOffset;
                    int bottom = MessageStore.this.dragOffset + MessageStore.this.scrollOffset;
                    if (MessageStore.this.isTablet) {
                        if (MessageStore.this.messagesView != null) {
                            top = ((ViewGroup) MessageStore.this.messagesView.getParent()).getScrollY();
                        } else {
                            top = 0;
                        }
                        bottom = top + MessageStore.this.layoutTop;
                    }
                    MessageStore.getViewCallback(MessageStore.this);
                    // Only redraw the item's area when it lies within the visible range
                    if (contact.type - 5 + contact.getType() + 5 >= top && contact.type - 5 <= bottom) {
                        try {
                            MessageStore.this.messagesView.postInvalidateOnAnimation(0, contact.type - 5, MessageStore.this.viewWidth, contact.getType() + 5);
                        } catch (Throwable th) {
                        }
                    }
                    if (count == 0 || count == 2) {
                        MessageStore.getViewCallback(MessageStore.this);
                    }
                }
            } catch (Throwable th2) {
            }
        }

        @Override
        public void onStateChanged(final ContactBase contact, final int state) {
            try {
                // When backingList is set, removal happens directly on the calling thread and no
                // relayout is posted.
                if (MessageStore.this.backingList != null) {
                    MessageStore.this.removeItem((ChatMessageItem) contact);
                    return;
                }
                // Without a backing list, removal is moved onto the main thread. The relayout
                // posted below runs after the removal only when both are posted to the same queue.
                if (StringUtils.isMainThread()) {
                    MessageStore.this.removeItem((ChatMessageItem) contact);
                } else {
                    ActivityQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MessageStore.this.removeItem((ChatMessageItem) contact);
                            } catch (Throwable th) {
                            }
                        }
                    });
                }
                if (MessageStore.this.messagesView != null) {
                    ActivityQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MessageStore.this.messagesView.requestLayout();
                            } catch (Throwable th) {
                            }
                            // A full redraw happens only for states 0 and 1. Every other state
                            // gets just a relayout.
                            if (state == 0 || state == 1) {
                                try {
                                    MessageStore.this.messagesView.invalidate();
                                } catch (Throwable th2) {
                                }
                            }
                            try {
                                MessageStore.getViewCallback(MessageStore.this);
                            } catch (Throwable th3) {
                            }
                            try {
                                MessageStore.getViewCallback(MessageStore.this);
                            } catch (Throwable th4) {
                            }
                        }
                    });
                }
            } catch (Throwable th) {
            }
        }

        @Override
        public void onRemoved(ContactBase contact, ChatBubbleView.MediaItem item) {
            try {
                synchronized (MessageStore.this.imageItems) {
                    // Items play in arrival order: each removal starts the oldest queued item.
                    // Nothing happens when the queue is empty or batch mode is off.
                    if (MessageStore.this.batchMode && MessageStore.this.imageItems.size() > 0) {
                        ChatMessageItem nextItem = (ChatMessageItem) MessageStore.this.imageItems.firstElement();
                        MessageStore.this.imageItems.remove(0);
                        nextItem.getLinkItem().startAudio();
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    public static class OvershootSlideAnimation extends TranslateAnimation {
        private static int sStartX = ((int) ThemeResources2.getInstance().dpToPx(-50.0f));
        private static int sEndX = ((int) ThemeResources2.getInstance().dpToPx(50.0f));
        private static int sStartY = ((int) ThemeResources2.getInstance().dpToPx(0.0f));
        private static int sEndY = ((int) ThemeResources2.getInstance().dpToPx(0.0f));

        public OvershootSlideAnimation() {
            super((float) sStartX, (float) sStartY, (float) sEndX, (float) sEndY);
            setInterpolator(new OvershootInterpolator());
            setDuration(500);
            setRepeatCount(0);
            // fillAfter keeps the final translation after the 500 ms run ends.
            setFillAfter(true);
        }

        @Override
        protected void applyTransformation(float t, Transformation tr) {
            // With sStartY at 0, x runs from sStartX at t=0 to 0 at t=1. The overshoot
            // interpolator lets t pass 1 briefly, so x goes slightly positive before settling at
            // 0.
            float x = ((float) (sStartY - sStartX)) * t + ((float) sStartX);
            tr.getMatrix().reset();
            // The y offset follows the parabola x/5 + 3x²/250, so the start and end values passed
            // to the constructor are not used for the path. At density 1, x=-50 gives y = -10 + 30
            // = 20, and x=0 gives y=0.
            tr.getMatrix().setTranslate(x, (x / 5.0f) + ((3.0f * x) * x) / 250.0f);
        }
    }

    public static class SpinAnimation extends RotateAnimation {
        public SpinAnimation() {
            // The pivot is the centre of the default avatar bitmap.
            super(0.0f, 360.0f, MessageStore.defaultAvatarBitmap.getWidth() / 2, MessageStore.defaultAvatarBitmap.getHeight() / 2);
            // The animation is initialised with the bitmap's own size, so the pivot is resolved
            // without a view.
            initialize(MessageStore.defaultAvatarBitmap.getWidth(), MessageStore.defaultAvatarBitmap.getHeight(), MessageStore.defaultAvatarBitmap.getWidth(), MessageStore.defaultAvatarBitmap.getHeight());
            setInterpolator(new LinearInterpolator());
            setDuration(2000);
            // A repeat count of -1 spins forever, at one full turn per 2000 ms.
            setRepeatCount(-1);
        }

        @Override
        protected void applyTransformation(float t, Transformation tr) {
            super.applyTransformation(t, tr);
        }
    }

    final class DateSeparatorItem extends ChatMessageItem {
        private long mTimestamp;
        private String mDateText;
        private boolean mShowDate;

        DateSeparatorItem(int type, long timestamp) {
            super(MessageStore.this.listener, null, 0, 100, type, MessageStore.this.dividerSkin, null, 0, MessageStore.this.bubbleWidth, MessageStore.this.defaultIcon, true, null, null, 0);
            this.mTimestamp = System.currentTimeMillis();
            this.mShowDate = true;
            clearLayouts();
            setAvailableWidth(MessageStore.this.avatarSize2);
            // The timestamp set above is replaced here, before updateDateText reads it.
            this.mTimestamp = timestamp;
            setLineCount(MessageStore.this.viewWidth - (MessageStore.baseMargin * 2));
            updateDateText();
            setAlignmentFlags(true);
        }

        public boolean isMessageToday() {
            return isSameDay(this.mTimestamp);
        }

        public boolean isSameDay(long timestamp) {
            long currentTime = System.currentTimeMillis();
            Calendar messageCal = Calendar.getInstance();
            messageCal.setTimeInMillis(timestamp);
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(currentTime);
            // Fields 1 and 6 are Calendar.YEAR and Calendar.DAY_OF_YEAR, compared in the default
            // time zone.
            return todayCal.get(1) == messageCal.get(1) && todayCal.get(6) == messageCal.get(6);
        }

        public void setShowDate(boolean show) {
            this.mShowDate = show;
        }

        public void updateDateText() {
            long currentTime = System.currentTimeMillis();
            Calendar messageCal = Calendar.getInstance();
            messageCal.setTimeInMillis(this.mTimestamp);
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(currentTime);
            if (todayCal.get(1) == messageCal.get(1) && todayCal.get(6) == messageCal.get(6)) {
                this.mDateText = "<b>" + ThemeResources2.getInstance().getString2(ResourceIds4.hd) + "</b>";
            } else if (todayCal.get(1) == messageCal.get(1) && todayCal.get(6) == messageCal.get(6) + 1) {
                this.mDateText = "<b>" + ThemeResources2.getInstance().getString2(ResourceIds4.id) + "</b>";
            } else if (todayCal.get(1) != messageCal.get(1)) {
                char[] order = android.text.format.DateFormat.getDateFormatOrder(TrillianApplication.getAppContext());
                // The pattern is day-first only when the user's date order starts with 'd'. An
                // empty or null order falls back to month-first.
                String skeleton = (order == null || order.length <= 0 || order[0] != 'd') ? "MMM d" : "d MMM";
                // For other years the text is the bold weekday plus a localised month, day and
                // year. The same-year branch below omits the year.
                this.mDateText = "<b>" + android.text.format.DateFormat.format("EEE", this.mTimestamp).toString() + "</b>, " + android.text.format.DateFormat.format(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton + ", yyyy"), this.mTimestamp).toString();
            } else {
                char[] order2 = android.text.format.DateFormat.getDateFormatOrder(TrillianApplication.getAppContext());
                String skeleton2 = (order2 == null || order2.length <= 0 || order2[0] != 'd') ? "MMM d" : "d MMM";
                this.mDateText = "<b>" + android.text.format.DateFormat.format("EEE", this.mTimestamp).toString() + "</b>, " + android.text.format.DateFormat.format(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton2), this.mTimestamp).toString();
            }
            // mDateText holds HTML, with bold tags around the weekday or the today/yesterday
            // label.
            super.setText2(this.mDateText);
        }
    }

    private class PendingEdit {
        ChatMessageItem message;
        String text;
        long time;
    }

    class MessageParseListener implements HtmlTextParser.ParseHost {
        long statusTime;
        long lastUpdate;
        String sourceText;
        long sortTime;
        int failCount;
        boolean fromHistory;
        long timestamp;
        int type;
        StyledTextPaint primaryPaint;
        StyledTextPaint secondaryPaint;
        StyledTextPaint tertiaryPaint;
        StyledTextPaint headerPaint;
        StyledTextPaint footerPaint;
        StyledTextPaint decorationPaint;
        int width;
        String messageText;
        int mode;
        ChatMessageItem mCurrentItem;
        ChatMessageItem mLastItem;
        int lastResult = -1;
        boolean autoDownload;
        boolean silent;

        @Override
        public MessageWindows.MessageWindow getChat() {
            return MessageStore.this.chatManager;
        }

        @Override
        public ChatBubbleView getSink(HtmlTextParser.InsertAction actionType) {
            // The current item is finished and inserted in several cases: on an image or
            // media-server insert when no upload is pending, at the end of parsing if it has
            // content, or when its first segment is an image or media item and the action is not
            // an image update. Image and media segments therefore each end up in their own item.
            if (this.mCurrentItem != null && ((actionType == HtmlTextParser.InsertAction.AT_InsertImage && !this.mCurrentItem.hasPendingUpload()) || ((actionType == HtmlTextParser.InsertAction.AT_InsertMediaServerObject && !this.mCurrentItem.hasPendingUpload()) || ((!this.mCurrentItem.getContentLayout().isEmpty() && actionType == HtmlTextParser.InsertAction.AT_OnCompleteParsing) || ((!this.mCurrentItem.getContentLayout().isEmpty() && (this.mCurrentItem.getContentLayout().getSegments().get(0) instanceof ChatBubbleView.ImageItem) && actionType != HtmlTextParser.InsertAction.AT_UpdateImage) || (!this.mCurrentItem.getContentLayout().isEmpty() && (this.mCurrentItem.getContentLayout().getSegments().get(0) instanceof ChatBubbleView.MediaItem) && actionType != HtmlTextParser.InsertAction.AT_UpdateImage)))))) {
                this.mCurrentItem.clearLayouts();
                this.mCurrentItem.updateDecorations(this.primaryPaint, this.decorationPaint);
                ChatMessageItem chatMessageItem = this.mCurrentItem;
                chatMessageItem.setPaints(MessageStore.this.skinForItem(chatMessageItem.getRawText(), this.mCurrentItem), MessageStore.this.outgoingSkinForItem(this.mCurrentItem), MessageStore.this.getBubbleBackground(this.mCurrentItem.getRawText(), this.mCurrentItem));
                ChatMessageItem chatMessageItem2 = this.mCurrentItem;
                chatMessageItem2.setTextPaint(MessageStore.this.getBubbleBackground(chatMessageItem2.getRawText(), this.mCurrentItem), this.mCurrentItem.getTextColorTheme(), this.mCurrentItem.getNoteColor());
                this.mCurrentItem.refreshLayout();
                this.mCurrentItem.setMeasured(true);
                this.mCurrentItem.setCompact(false);
                this.mCurrentItem.setAlignmentFlags(true);
                // lastResult keeps the value returned by insertMessage for the most recently
                // finished item.
                this.lastResult = MessageStore.this.insertMessage(this.mCurrentItem, this.fromHistory, this.timestamp, this.mode);
                if (this.type == 8 && !this.mCurrentItem.getContentLayout().isEmpty()) {
                    boolean z2 = this.mCurrentItem.getContentLayout().getSegments().get(0) instanceof ChatBubbleView.ImageItem;
                }
                // In silent mode, items are inserted without touching lastUpdateTime and without
                // calling onItemsChanged.
                if (!this.silent) {
                    MessageStore.this.lastUpdateTime = System.currentTimeMillis();
                    MessageStore.this.onItemsChanged();
                }
                this.mCurrentItem = null;
            }
            // A new item is started for every action except completion. Null is returned only when
            // parsing completes with no open item.
            if (this.mCurrentItem == null && actionType != HtmlTextParser.InsertAction.AT_OnCompleteParsing) {
                this.mCurrentItem = new ChatMessageItem(MessageStore.this.listener, null, 0, this.type, 0, this.primaryPaint, this.secondaryPaint, this.width, MessageStore.this.bubbleWidth, MessageStore.this.defaultIcon, true, MessageStore.this.chatManager, this.sourceText, this.timestamp);
                this.mLastItem = this.mCurrentItem;
                this.mCurrentItem.clearLayouts();
                // The value is two thirds of the smaller display side. For example, 1080x1920
                // gives 720.
                this.mCurrentItem.setDirtyFlag((int) (Math.min(StringUtils.getDisplayWidth(), StringUtils.getDisplayHeight()) * 2.0 / 3.0));
                this.mCurrentItem.sortTime = this.sortTime;
                this.mCurrentItem.timestamp = this.timestamp;
                this.mCurrentItem.lastUpdate = this.lastUpdate;
                this.mCurrentItem.setFailedState(this.failCount > 0);
                this.mCurrentItem.setStatusTime(this.statusTime);
                this.mCurrentItem.setMessageText(this.messageText);
                ChatMessageItem chatMessageItem3 = this.mCurrentItem;
                chatMessageItem3.updateTexts(MessageStore.this.getLeftIconFor(chatMessageItem3.getRawText(), this.mCurrentItem), MessageStore.this.getRightIconFor(this.mCurrentItem.getRawText(), this.mCurrentItem), MessageStore.this.getMessageBackground(this.mCurrentItem.getRawText(), this.mCurrentItem), MessageStore.this.getStatusBackground(this.mCurrentItem.getRawText(), this.mCurrentItem), MessageStore.this.getFrameBackground(this.mCurrentItem.getRawText(), this.mCurrentItem), MessageStore.this.dividerSkin.getColor());
                this.mCurrentItem.updateDecorations(this.primaryPaint, this.decorationPaint);
                ChatMessageItem chatMessageItem4 = this.mCurrentItem;
                chatMessageItem4.setPaints(MessageStore.this.skinForItem(chatMessageItem4.getRawText(), this.mCurrentItem), MessageStore.this.outgoingSkinForItem(this.mCurrentItem), MessageStore.this.getBubbleBackground(this.mCurrentItem.getRawText(), this.mCurrentItem));
                ChatMessageItem chatMessageItem5 = this.mCurrentItem;
                chatMessageItem5.setTextPaint(MessageStore.this.getBubbleBackground(chatMessageItem5.getRawText(), this.mCurrentItem), this.mCurrentItem.getTextColorTheme(), this.mCurrentItem.getNoteColor());
                this.mCurrentItem.setAutoDownload(this.autoDownload);
                // In batch mode every new item's content layout starts compact.
                if (MessageStore.this.batchMode) {
                    this.mCurrentItem.getContentLayout().setCompact(true);
                }
                // Types 0, 2, 4 and 6 use mode 1, and every other type uses mode 2.
                switch (this.type) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        this.mCurrentItem.setMode(1);
                        break;
                    default:
                        this.mCurrentItem.setMode(2);
                        break;
                }
                this.mCurrentItem.setAlignmentFlags(true);
            }
            if (this.mCurrentItem == null) {
                return null;
            }
            return this.mCurrentItem.getContentLayout();
        }
    }
}
