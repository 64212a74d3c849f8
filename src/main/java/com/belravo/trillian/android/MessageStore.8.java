package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

abstract class MessageStore implements View.OnCreateContextMenuListener {
    private static int defaultSpacing = 20;
    private static int baseMargin = 0;
    private static int smallSpacing = 5;
    private static int avatarWidth2 = 15;
    private static int avatarHeight2 = 15;
    private static SpinAnimation spinAnimation = new SpinAnimation();
    private static int[] bubbleColors = {-6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050, -6580560, -5204578, -5199723, -6967128, -5728848};
    public static final boolean DEBUG_LAYOUT;
    private static boolean pendingRefresh;
    private static final int MAX_TEXT_LENGTH;
    private StyledTextPaint fontNormal;
    private StyledTextPaint incomingBackground;
    private StyledTextPaint defaultIcon;
    private MessagesView messagesView;
    private StyledTextPaint dateStyle;
    private StyledTextPaint alertIcon;
    private StyledTextPaint dividerPaint;
    private int bubbleWidth;
    private ChatMessageItem anchorBubble;
    private ChatMessageItem activeItem;
    private int layoutTop;
    private int firstVisibleIndex;
    private int anchorOffset;
    private StyledTextPaint bodyStyle;
    private StyledTextPaint incomingPaint;
    private int headerHeight;
    private StyledTextPaint headerBackground;
    private StyledTextPaint dividerSkin;
    private StyledTextPaint fallbackIcon;
    boolean destroyed = false;
    private ConversationListener listener = new ConversationListener();
    private Vector items = new Vector<>();
    private int selectedIndex = -1;
    private long createdTime = System.currentTimeMillis();
    private long lastUpdateTime = System.currentTimeMillis();
    private long flingStart = 0L;
    private float fontScale = 0.0F;
    private Bitmap arrowBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(android.R.drawable.arrow_down_float)).getBitmap();
    private int scrollOffset = 0;
    private boolean autoScroll = true;
    private int firstIndex = -1;
    private int bottomVisibleIndex = -1;
    private int hoverIndex = -1;
    private boolean autoScroll2 = true;
    private final int bubbleMargin;
    private final int bubbleStyle;
    private final int avatarSize;
    private final int cornerRadius;
    private final int avatarHeight;
    private final int groupType;
    private final int footerType;
    private boolean flinging;
    private boolean hasPendingUpdate;
    private boolean bottomAnchored;
    private boolean hasPendingSkin;
    private Vector itemList;
    private boolean clickPending;
    private int scrollPosition;
    private boolean mLongPressed;
    private int lastSendType;
    private int contentHeight;
    private HtmlTextParser bubbleRenderer;
    private boolean batchMode;
    private Vector imageItems;
    private Vector changedItems;
    private boolean hasDrag;
    private boolean attached;
    private Vector visibleItems;
    private ConversationManager.MessageWindow chatManager;
    private boolean isTablet;
    private int avatarSize2;
    private int bottomLimit;
    private ChatMessageItem ignoredMessage;
    private ChatMessageItem firstItem;

    private class PendingEdit {
        ChatMessageItem message;
        String text;
        long time;
    }

    public final void attachView(MessagesView view, MessagesView.MessagesViewCallback callback, boolean keepPosition) {
        this.messagesView = view;
        this.bottomAnchored = false;
        this.hasDrag = false;
        pendingRefresh = false;
        if (!this.itemList.contains(this.messagesView)) {
            this.itemList.add(this.messagesView);
        }
        if (this.messagesView != null) {
            if (DEBUG_LAYOUT) {
                this.messagesView.setDrawingCacheEnabled(false);
                this.messagesView.setLayerType(0, null);
                ((ViewGroup) this.messagesView.getParent()).setLayerType(0, null);
                ((ViewGroup) this.messagesView.getParent()).setDrawingCacheEnabled(false);
            }
            if (((ViewGroup) this.messagesView.getParent()).getMeasuredHeight() > 0) {
                this.contentHeight = ((ViewGroup) this.messagesView.getParent()).getMeasuredHeight();
            } else {
                this.contentHeight = 0;
            }
            refreshTheme();
            try {
                this.messagesView.requestLayout();
            } catch (Throwable th) {
            }
            try {
                this.messagesView.invalidate();
            } catch (Throwable th2) {
            }
            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        messagesView.requestLayout();
                    } catch (Throwable th) {
                    }
                    try {
                        messagesView.invalidate();
                    } catch (Throwable th2) {
                    }
                    try {
                        getCallback(MessageStore.this);
                    } catch (Throwable th3) {
                    }
                    try {
                        getCallback(MessageStore.this);
                    } catch (Throwable th4) {
                    }
                }
            });
            this.messagesView.setClickable(true);
            this.messagesView.setLongClickable(true);
            this.messagesView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickPending = false;
                    return false;
                }
            });
            if (keepPosition) {
                this.firstIndex = -1;
                this.bottomVisibleIndex = -1;
                if (this.isTablet) {
                    this.autoScroll = true;
                    this.bottomAnchored = false;
                } else {
                    scrollBy(10000000, false);
                }
            }
            long curTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.flingStart);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(curTime);
            // the day has changed since the last check
            if (cal2.get(1) != cal.get(1) || cal2.get(6) != cal.get(6)) {
                this.flingStart = curTime;
                updateStatusItems();
            }
            trimHistory();
            if (TrillianApplication.getInstance().isSessionActive() && !this.attached) {
                this.attached = true;
                prepareLatestMessages();
            }
            try {
                boolean hasScaling = MediaFileCache.getInstance().getIntOption("Account.AnimateImagesInChat") != 0;
                int i = 0;
                int l = this.items.size();
                while (i < l) {
                    ChatMessageItem child = (ChatMessageItem) this.items.get(i);
                    child.commitLayout();
                    child.setVisibleFlag(hasScaling);
                    i++;
                }
            } catch (Throwable th3) {
            }
        }
    }

    public int addMessage(byte[] data, int offset, int flags, boolean followsSameSender, int type, String contactId, String contactDisplayName, String sender, long sendTime, long timestamp, long messageId, long eventId, int senderColor, boolean scrollToBottom, boolean animate, boolean isReply, int relevance) {
        byte[] body = data;
        int previousType = this.lastSendType;
        if (previousType == 1 && type == 1 || previousType == 2 && type == 2) {
            return -1;
        }
        this.lastSendType = type;
        if (contactId != null && StringUtils.indexOf(data, "/me ", 0, 100) >= 0) {
            String displayed = new ChatMessageItem(this.listener, data, offset, 100, 0, this.fontNormal, null, this.avatarSize2, this.bubbleWidth, this.defaultIcon, false, this.chatManager, null, sendTime).getDisplayedText();
            if (displayed != null && displayed.startsWith("/me")) {
                // "/me" messages are rebuilt as "<b>name</b>" followed by the action text
                String nameHtml = "<b>" + contactId + "</b>";
                ByteBuilder builder = new ByteBuilder(data.length + this.chatManager.getSession().getOwnName().length() + 10);
                byte[] nameBytes = StringUtils.getBytes(nameHtml, "UTF-8");
                builder.append(nameBytes, 0, nameBytes.length);
                byte[] actionBytes = StringUtils.getBytes(StringUtils.encodeHtml(displayed.substring(3)), "UTF-8");
                builder.append(actionBytes, 0, actionBytes.length);
                body = builder.toByteArray();
                offset = builder.length();
                if (flags != 150 && flags != 6 && flags != 2 && flags != 7 && flags != 3) {
                    flags = 100;
                } else {
                    flags = 150;
                }
            }
        }
        int width = this.bottomLimit;
        StyledTextPaint sideSkin;
        StyledTextPaint footerSkin;
        if (flags == 100 || flags == 150) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = outgoingSkinFor(flags);
            width = this.avatarSize2;
        } else if (flags == 2 || flags == 4 || flags == 0 || flags == 6) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = outgoingSkinFor(flags);
            width = this.bottomLimit;
        } else if (flags == 3 || flags == 5 || flags == 1 || flags == 7) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = outgoingSkinFor(flags);
            width = this.bottomLimit;
        } else if (flags == 8) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = outgoingSkinFor(flags);
            width = this.bottomLimit;
        } else if (flags == 9) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = outgoingSkinFor(flags);
            width = this.bottomLimit;
        } else {
            sideSkin = this.bodyStyle;
            footerSkin = this.incomingPaint;
        }
        MessageParseListener messageParseListener = new MessageParseListener();
        messageParseListener.animate = animate;
        messageParseListener.relevance = relevance;
        messageParseListener.bodySkin = sideSkin;
        messageParseListener.footerSkin = footerSkin;
        messageParseListener.leftIcon = getLeftIcon(contactDisplayName, flags);
        messageParseListener.rightIcon = getRightIcon(contactDisplayName, flags);
        messageParseListener.background = getBackgroundForType(contactDisplayName, flags);
        messageParseListener.labelSkin = skinForLabel(contactDisplayName, flags);
        messageParseListener.itemWidth = width;
        messageParseListener.followsSameSender = followsSameSender;
        messageParseListener.sendTime = sendTime;
        messageParseListener.timestamp = timestamp;
        messageParseListener.messageType = flags;
        messageParseListener.messageId = messageId;
        messageParseListener.eventId = eventId;
        messageParseListener.displayName = contactDisplayName;
        messageParseListener.sender = sender;
        messageParseListener.senderColor = senderColor;
        messageParseListener.scrollToBottom = scrollToBottom;
        this.bubbleRenderer.parseWithHost(messageParseListener, body, offset, sideSkin, footerSkin, true, this.chatManager.getSession().getParseOptions());
        return messageParseListener.lastResult;
    }

    public final void setFirstItemState(int state) {
        if (state == 0) {
            synchronized (this.items) {
                if (!this.items.isEmpty() && this.items.firstElement() == this.firstItem) {
                    Vector list = this.items;
                    int i = 0;
                    list.remove(0);
                    if (!this.items.isEmpty()) {
                        // move the remaining items up so the new first item keeps its margin
                        ChatMessageItem first = (ChatMessageItem) this.items.firstElement();
                        int margin = first.getItemType() != 100 && first.getItemType() != 150 ? baseMargin : smallSpacing;
                        int shift = first.top - margin;
                        int size = this.items.size();
                        for (; i < size; i++) {
                            ((ChatItemBase) this.items.elementAt(i)).top -= shift;
                        }
                    }
                    refreshLayout();
                }
            }
            return;
        }
        if (state == 1) {
            synchronized (this.items) {
                if (this.items.isEmpty() || this.items.firstElement() != this.firstItem) {
                    this.firstItem.setAvailableWidth(this.avatarSize2);
                    insertMessage(this.firstItem, false, Long.MIN_VALUE, 1);
                    refreshLayout();
                }
            }
            return;
        }
    }

    public int appendMessage(byte[] data, int offset, int flags, boolean followsSameSender, String contactID, String contactDisplayName, String sender, long sendTime, long timestamp, long messageId, long eventId, int senderColor, boolean scrollToBottom) {
        return addMessageWithFlags(data, offset, flags, followsSameSender, 0, contactID, contactDisplayName, sender, sendTime, timestamp, messageId, eventId, senderColor, scrollToBottom, true, false);
    }

    public final void setBatchMode(boolean batch) {
        synchronized (this.imageItems) {
            this.batchMode = batch;
            if (!batch) {
                this.imageItems.clear();
            }
        }
    }

    public final void restoreMessages(Vector messages) {
        if (messages != null) {
            Iterator it = messages.iterator();
            while (it.hasNext()) {
                ChatMessageItem item = (ChatMessageItem) it.next();
                insertMessage(item, false, item.lastUpdate, 1);
            }
        }
    }

    public void setMessageTime(int messageId, long timestamp) {
        if (timestamp > 0) {
            synchronized (this.items) {
                ChatMessageItem item = findItemById(messageId);
                if (item != null) {
                    item.lastUpdate = timestamp;
                    if (item.getParentItem() != null) {
                        item.getParentItem().lastUpdate = timestamp;
                    }
                }
            }
        }
    }

    public int addDateMarker(boolean notify, long dateTimestamp, long messageTimestamp, boolean outOfSync) {
        int index;
        synchronized (this.items) {
            DateSeparatorItem divider = new DateSeparatorItem(0, dateTimestamp);
            divider.lastSeen = messageTimestamp;
            divider.lastUpdate = dateTimestamp;
            divider.setFlags(divider.getHeightValue() | 1);
            if (outOfSync) {
                divider.setType(150, true);
            }
            index = insertMessage(divider, false, dateTimestamp, 0);
            if (!notify) {
                MessageStore messageStore = this;
                messageStore.lastUpdateTime = System.currentTimeMillis();
                messageStore.onItemsChanged();
            }
        }
        return index;
    }

    public void setMessageStatus(int messageId, int status) {
        boolean notifyCallback = false;
        synchronized (this.items) {
            ChatMessageItem item = findItemById(messageId);
            if (item != null) {
                boolean viewUpdate = false;
                if (item.getItemType() == 8 && (status == 1 || status == 5 || status == 9)) {
                    item.applyStyles(this.headerBackground, outgoingSkinForItem(item), getBubbleBackground(item.getRawText(), item), -1, this.bubbleWidth, this.defaultIcon);
                    item.updateDecorations(this.headerBackground, skinForLabel(null, status));
                    item.setTextPaint(getBubbleBackground(item.getRawText(), item), item.getTextColorTheme(), item.getNoteColor());
                    viewUpdate = true;
                }
                if (!((item.getItemType() == 100 || item.getItemType() == 150) && (status == 1 || status == 5 || status == 8 || status == 9))) {
                    item.setType(status, true);
                    notifyCallback = true;
                }
                if (viewUpdate) {
                    updateItemTimestamp(messageId, item.getProgressMax(), item.getProgressMax());
                }
                if (viewUpdate) {
                    relayoutFrom(this.items.lastIndexOf(item), this.items);
                }
                if (!(item.getParentItem() == null || item.getParentItem().getOwner() == null)) {
                    item.getParentItem().getOwner().getMessageStore().setMessageStatus(item.getParentItem().messageId, status);
                }
            }
        }
        if (notifyCallback) {
            refreshViewAsync();
        }
    }

    public void writeState(StringBuilder builder, boolean full) {
        int i = 1;
        if (full) {
            builder.append('\u0001');
            StringUtils.appendLong(builder, this.createdTime);
            StringUtils.appendLong(builder, this.lastUpdateTime);
            int count = this.items.size();
            // a trailing item of type 10, and a date separator right before it, are not saved
            if (count > 0 && ((ChatMessageItem) this.items.elementAt(count - 1)).getItemType() == 10) {
                count--;
                if (count <= 0 || !(this.items.elementAt(count - 1) instanceof DateSeparatorItem)) {
                    i = 0;
                }
                if (i != 0) {
                    count--;
                }
            }
            int historyCount = Math.min(count, 20);
            StringUtils.appendInt(builder, historyCount);
            for (int i2 = count - historyCount; i2 < count; i2++) {
                ChatMessageItem item = (ChatMessageItem) this.items.elementAt(i2);
                if (item instanceof DateSeparatorItem) {
                    builder.append('t');
                    StringUtils.appendLong(builder, ((DateSeparatorItem) item).mTimestamp);
                    item.serialize(builder);
                } else if (item == this.firstItem || item.getItemType() == 10) {
                    builder.append('_');
                } else {
                    builder.append('m');
                    String def = null;
                    PendingEdit pendingEdit = findPendingEntry(item);
                    if (pendingEdit != null) {
                        def = item.getDisplayedText();
                        item.setText2(pendingEdit.text);
                    }
                    item.serialize(builder);
                    if (pendingEdit != null) {
                        item.setText2(def);
                    }
                }
            }
            return;
        }
        builder.append('\u0000');
    }

    public final void setCollapsed(boolean collapsed) {
        if (collapsed) {
            commitPendingMessage();
        } else {
            removePendingMessage();
        }
        refreshLayout();
    }

    public final ChatMessageItem lastRealMessage() {
        for (int i = this.items.size() - 1; i >= 0; i--) {
            ChatMessageItem item = (ChatMessageItem) this.items.elementAt(i);
            if (item != this.ignoredMessage && item.getItemType() != 10 && item.getItemType() != 11 && item.getItemType() != 100 && item.getItemType() != 150 && item.getItemType() != 200) {
                return item;
            }
        }
        return null;
    }

    public boolean onMenuItemSelected(MenuItem item) {
        try {
            int i;
            MessageWindowActivity activity = MessageWindowsActivity.getCurrentWindow();
            if (item.getItemId() == 3) {
                i = 1;
            } else {
                i = 0;
            }
            if (activity != null) {
                activity.getInputController().onContextItemChosen(true, i != 0);
            }
            switch (item.getItemId()) {
                case 0:
                    endSelection();
                    return true;
                case 1:
                    startSelection();
                    return true;
                case 2:
                    try {
                        if (this.activeItem != null) {
                            String s1 = this.activeItem.getDisplayedText();
                            if (this.activeItem.hasMediaItem() && this.activeItem.getMediaItem().getCopyText() != null) {
                                s1 = this.activeItem.getMediaItem().getCopyText();
                            } else if (this.activeItem.hasImageItem() && this.activeItem.getImageItem().hasCopyText() && this.activeItem.getImageItem().getCopyText() != null) {
                                s1 = this.activeItem.getImageItem().getCopyText();
                            }
                            if (s1 != null && s1.length() > 0) {
                                ((ClipboardManager) TrillianApplication.getInstance().getSystemService("clipboard")).setText(s1);
                            }
                        }
                    } catch (Throwable th) {
                    }
                    this.activeItem = null;
                    return true;
                case 3:
                    if (!(this.messagesView == null || activity == null || activity.chatPane.messageWindow != this.chatManager)) {
                        activity.messageActionPanel.show(true, activity, this.activeItem);
                    }
                    return true;
                case 4:
                    try {
                        if (this.activeItem != null) {
                            String s2 = this.activeItem.getDisplayedText();
                            if (s2 != null && s2.length() > 0) {
                                ((ClipboardManager) TrillianApplication.getInstance().getSystemService("clipboard")).setText(s2);
                            }
                        }
                    } catch (Throwable th) {
                    }
                    this.activeItem = null;
                    return true;
                case 5:
                    selectCurrent();
                    return true;
                case 6:
                    clearSelection();
                    return true;
                case 7: {
                    String text = getSelectedText();
                    if (text != null && text.length() > 0) {
                        ((ClipboardManager) TrillianApplication.getInstance().getSystemService("clipboard")).setText(text);
                    }
                    clearSelection();
                    return true;
                }
                case 8: {
                    MessageContent.ImageItem imageItem = this.activeItem.getImageItem();
                    if (imageItem != null) {
                        final String filePath = imageItem.getFilePath();
                        Runnable saveRequest = new Runnable() {
                            @Override
                            public void run() {
                                MediaFileCache.getInstance().saveMediaToPublicFolder(filePath, null);
                            }
                        };
                        final View activityParentView = this.messagesView;
                        String[] permissions;
                        if (Build.VERSION.SDK_INT >= 33) {
                            permissions = new String[0];
                        } else {
                            permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                        }
                        ActivityBaseStuff.checkOrRequestPermissions((Activity) activityParentView.getContext(), permissions, MAX_TEXT_LENGTH, saveRequest, new Runnable() {
                            @Override
                            public void run() {
                                Snackbar snackbar = Snackbar.make(activityParentView, ResourceIds4.STORAGE_PERMISSION_DENIED, 0).setAction(ThemeResources2.getInstance().getString2(ResourceIds4.OPEN_SETTINGS), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            StringUtils.openAppSettings(TrillianApplication.getInstance());
                                        } catch (Throwable th) {
                                        }
                                    }
                                });
                                ((TextView) snackbar.getView().findViewById(AppResources.SnackbarIds.TEXT)).setMaxLines(10);
                                snackbar.show();
                            }
                        });
                    }
                    return true;
                }
                case 9:
                    if (this.activeItem.getMediaItem() != null) {
                        MessageContent.MediaItem av = this.activeItem.getMediaItem();
                        final String fileName = av.getFileName();
                        final String caption = av.getFileInfo() != null ? av.getFileInfo().caption : null;
                        Runnable saveRequest = new Runnable() {
                            @Override
                            public void run() {
                                MediaFileCache.getInstance().saveMediaToPublicFolder(fileName, caption);
                            }
                        };
                        Activity activity2 = (Activity) this.messagesView.getContext();
                        final View activityParentView = this.messagesView;
                        String[] permissions2;
                        if (Build.VERSION.SDK_INT >= 33) {
                            permissions2 = new String[0];
                        } else {
                            permissions2 = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                        }
                        ActivityBaseStuff.checkOrRequestPermissions(activity2, permissions2, MAX_TEXT_LENGTH, saveRequest, new Runnable() {
                            @Override
                            public void run() {
                                Snackbar snackbar = Snackbar.make(activityParentView, ResourceIds4.STORAGE_PERMISSION_DENIED, 0).setAction(ThemeResources2.getInstance().getString2(ResourceIds4.OPEN_SETTINGS), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            StringUtils.openAppSettings(TrillianApplication.getInstance());
                                        } catch (Throwable th) {
                                        }
                                    }
                                });
                                ((TextView) snackbar.getView().findViewById(AppResources.SnackbarIds.TEXT)).setMaxLines(10);
                                snackbar.show();
                            }
                        });
                    }
                    return true;
                case 10:
                    shareMessage(this.activeItem, true);
                    return true;
                case 11: {
                    MessageContent.ImageItem imageItem = this.activeItem.getImageItem();
                    if (imageItem != null) {
                        String contentUri = imageItem.getContentUri();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(contentUri));
                        shareIntent.setType(StringUtils.getMimeType(contentUri));
                        this.messagesView.getContext().startActivity(Intent.createChooser(shareIntent, ThemeResources2.getInstance().getString2(ResourceIds4.SHARE_VIA)));
                    }
                    return true;
                }
                case 12: {
                    MessageContent.MediaItem mContentItem = this.activeItem.getMediaItem();
                    if (mContentItem != null) {
                        String contentUri = mContentItem.getContentUri();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(contentUri));
                        shareIntent.setType(StringUtils.getMimeType(contentUri));
                        this.messagesView.getContext().startActivity(Intent.createChooser(shareIntent, ThemeResources2.getInstance().getString2(ResourceIds4.SHARE_VIA)));
                    }
                    return true;
                }
                case 13: {
                    final Activity activity3 = (Activity) this.messagesView.getContext();
                    MessageContent.ImageItem imageItem = this.activeItem.getImageItem();
                    if (imageItem != null) {
                        StringUtils.shareFile(activity3, imageItem.getContentUri());
                    }
                    MessageContent.MediaItem mContentItem = this.activeItem.getMediaItem();
                    if (mContentItem != null) {
                        StringUtils.shareFile(activity3, mContentItem.getContentUri());
                    }
                    return true;
                }
                default:
                    return false;
            }
        } catch (Throwable t) {
            LogFile.GetInstance().Write("MessagesViewStuff.onContextItemSelected Exception: " + t.toString());
            return false;
        }
    }

    public void updateMessage(String emoji, int messageId, long timestamp, long counterpartyId, String profileId, boolean incoming) {
        final ChatMessageItem item = findItemByTimestamp(timestamp);
        if (item != null && messageId == 1) {
            chatManager.addReactionItem(item, item.addReaction(profileId, emoji, counterpartyId), incoming);
            ActivityQueue.getInstance().post(() -> {
                removeItem(item);
                requestLayoutSafely();
            });
        }
    }
}
