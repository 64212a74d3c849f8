package com.belravo.trillian.android;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import java.util.Vector;

abstract class MessageStore implements View.OnCreateContextMenuListener {

    private static int defaultPadding = 10;
    private static int defaultSpacing = 20;
    private static int baseMargin = 0;
    private static int smallSpacing = 5;
    private static int avatarWidth2 = 15;
    private static int avatarHeight2 = 15;
    private static int[] colorPalette = {-6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050, -6580560, -5204578,
            -5199723, -6967128, -5728848};
    public static final boolean DEBUG_LAYOUT;
    private static boolean pendingRefresh = false;
    private static final int MAX_TEXT_LENGTH;
    private StyledTextPaint dividerSkin;
    private StyledTextPaint doodleBackground;
    private StyledTextPaint defaultBackground;
    private StyledTextPaint alertIcon;
    private Object backingList;
    private int scrollOffset;
    private int layoutTop;
    private StyledTextPaint dateStyle;
    IntParamRunnable scrollTask = new IntParamRunnable(-1) {
        @Override
        public void run() {
            MessageStore.this.scrollBy(param, false);
        }
    };
    private boolean autoScroll3 = true;
    private MenuRequestListener listener = new MenuRequestListener();
    private int dragOffset = 0;
    private Vector items = new Vector();
    private int selectedIndex = -1;
    /**
     * Needs the TrillianApplication instance to exist before construction.
     */
    private Bitmap arrowDownBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(android.R.drawable.arrow_down_float)).getBitmap();
    private boolean autoScroll = true;
    private int firstIndex = -1;
    private int bottomVisibleIndex = -1;
    private int hoverIndex = -1;
    private boolean autoScroll2 = true;
    private int activeIndex = -1;
    private final int bubblePaddingLeft;
    private final int bubblePaddingTop;
    private final int bubblePaddingRight;
    private final int bubblePaddingBottom;
    private final int textPaddingLeft;
    private final int textPaddingTop;
    private final int textPaddingRight;
    private final int textPaddingBottom;
    private boolean autoScrollEnabled;
    private boolean hasDrag;
    private boolean hasChanged;
    private boolean batchMode;
    private int contentHeight;
    private boolean isLocked;
    private SlideAnimation slideAnimation;
    private Vector queuedItems;
    private boolean flinging;
    private boolean isLandscape;
    private Vector changedItems;
    private ChatWindows.MessageWindow chatManager;
    private boolean isTablet;
    private int viewWidth;
    private int bottomLimit;
    private ChatMessageItem ignoredMessage;
    private ChatMessageItem firstItem;

    /**
     * At most one entry per message: an existing entry is returned as is, and its text is not
     * replaced.
     */
    private PendingEdit addPendingEntry(ChatMessageItem messageItem, String string2) {
        PendingEdit memory = findPendingEntry(messageItem);
        if (memory != null) {
            return memory;
        }
        try {
            memory = new PendingEdit();
            memory.message = messageItem;
            memory.text = string2;
            changedItems.add(memory);
            return memory;
        } catch (Throwable ex) {
            return memory;
        }
    }

    /**
     * True when n lies between activeIndex and selectedIndex inclusive, in either order. Example:
     * active 5, selected 2 matches 2..5. False while activeIndex is negative.
     */
    private final boolean isInHighlightRange(int n) {
        int n2 = activeIndex;
        if (n2 < 0) return false;
        int n3 = selectedIndex;
        return n2 <= n3 && n2 <= n && n <= n3 || n2 >= n3 && n2 >= n && n >= n3;
    }

    /**
     * Converts a view coordinate by removing the drag offset and adding the negated correction. A
     * short list therefore gets +300 in the example at getScrollCorrection.
     */
    private int toScrollPosition(int mp) {
        int mp2 = -getScrollCorrection(getMessageList());
        if (mp2 == 0) mp2 = 0;
        return mp - dragOffset + mp2;
    }

    private void onLayoutChanged() {
    }

    /**
     * Walks from the newest item and invalidates at most 3 items that report isScrolling. Then
     * every item is set compact. Failures are swallowed.
     */
    private void prepareLatestMessages() {
        try {
            LogFile.GetInstance().Write("MessagesViewStuff.ForceStartingUIPreparationsForLatestMessages Start");
            synchronized (items) {
                int i, maxLoops = 3;
                for (i = items.size() - 1; i >= 0 && maxLoops > 0; i--) {
                    ChatMessageItem messageItem = (ChatMessageItem) items.elementAt(i);
                    if (messageItem.isScrolling()) {
                        maxLoops--;
                        messageItem.invalidate();
                    }
                }
                for (i = items.size() - 1; i >= 0; i--) {
                    ChatMessageItem messageItem = (ChatMessageItem) items.elementAt(i);
                    messageItem.setCompact(true);
                }
            }
            LogFile.GetInstance().Write("MessagesViewStuff.ForceStartingUIPreparationsForLatestMessages End");
        } catch (Throwable ex) {
        }
    }

    private static boolean shareMessage(ChatMessageItem messageItem, boolean bl) {
        boolean bl2 = false;
        if (messageItem == null) {
            return false;
        }
        try {
            if (messageItem.hasSingleAttachment()) {
                Vector vector = new Vector();
                Vector vector2 = new Vector();
                vector.add(messageItem.getAttachmentItem().getActiveAttachment() != null ? messageItem.getAttachmentItem().getActiveAttachment() : "");
                String string3 = messageItem.getAttachmentItem().isExpanded() && messageItem.getAttachmentItem().getContentLayout() != null ? messageItem.getAttachmentItem().getContentLayout() : "";
                if (string3.startsWith("http://") || string3.startsWith("https://")) {
                    vector2.add(string3);
                }
                if (((String) vector.firstElement()).equals("") && ((String) vector2.firstElement()).equals("")) {
                    return false;
                }
                if (bl) ShareWithScreen.shareTextsAndLinks(vector, vector2);
                return true;

            } else if (messageItem.hasAttachment()) {
                Vector vector = new Vector();
                Vector vector2 = new Vector();
                vector.add(messageItem.getLinkItem().getTextColorTheme() != null ? messageItem.getLinkItem().getTextColorTheme() : "");
                String string5 = messageItem.getLinkItem().getLinkUrl() != null ? messageItem.getLinkItem().getLinkUrl() : "";
                if (string5.startsWith("http://") || string5.startsWith("https://")) {
                    vector2.add(string5);
                }
                if (((String) vector.firstElement()).equals("") && ((String) vector2.firstElement()).equals("")) {
                    return false;
                }
                if (bl) {
                    ShareWithScreen.shareTextsAndLinks(vector, vector2);
                }
                return true;
            } else {
                String string6 = messageItem.getDisplayedText();
                if (!TextUtils.isEmpty(string6)) {
                    if (bl) ShareWithScreen.shareText(string6);
                    return true;
                }
            }
            bl2 = false;
        } catch (Throwable ex) {
        }
        return bl2;
    }

    /**
     * Lays out item n again and shifts every later item by the change. The next item should sit at
     * item n's getType() plus its own flags. Example: item n at 100, next flags 10, next type 120
     * gives a shift of -10. Then consecutive members of n's group are linked. Always returns n; a
     * null list returns 0.
     */
    private int relayoutFrom(int n, Vector vector) {
        int n3 = 0;
        if (vector == null) {
            return 0;
        }
        synchronized (vector) {
            if (n >= 0 && n < vector.size()) {
                ChatMessageItem messageItem = (ChatMessageItem) vector.elementAt(n);
                int n2 = n + 1;
                ContactBase contactBase;
                if (n2 < vector.size()) {
                    contactBase = (ChatMessageItem) vector.elementAt(n2);
                } else {
                    contactBase = null;
                }
                messageItem.refreshLayout();
                if (contactBase != null) {
                    n3 = messageItem.getType() + contactBase.flags - contactBase.type;
                }
                if (n3 != 0) {
                    int n4 = vector.size();
                    for (; n2 < n4; ++n2) {
                        ((ChatMessageItem) vector.elementAt(n2)).type += n3;
                    }
                }
                // walk back to the start of the group this message belongs to
                int n5;
                for (n5 = n; n5 >= 0 && messageItem.isSameGroup((ChatMessageItem) vector.elementAt(n5)); --n5) {
                }
                // The walk ends one before the group start, or at -1; this steps onto the first
                // member.
                ++n5;
                ChatMessageItem previous = (ChatMessageItem) vector.elementAt(n5);
                int size = vector.size();
                while (n5 < size) {
                    ChatMessageItem current = (ChatMessageItem) vector.elementAt(n5);
                    if (!current.isSameGroup(previous)) {
                        break;
                    }
                    // A member with lastReceived set is reset along with the next item, and the
                    // whole list is laid out again.
                    if (current.lastReceived > 0L) {
                        current.resetSelf();
                        current.setSortTime(current.lastSent);
                        current.refreshLayout();
                        if (++n5 < size) {
                            ((ChatMessageItem) vector.elementAt(n5)).resetSelf();
                            ((ChatMessageItem) vector.elementAt(n5)).setSortTime(((ChatMessageItem) vector.elementAt(n5)).lastSent);
                            ((ChatMessageItem) vector.elementAt(n5)).refreshLayout();
                        }
                        layoutItems(vector);
                        return n;
                    }
                    previous.linkAfter(current);
                    ++n5;
                    previous = current;
                }
                return n;
            }
            return n;
        }
    }

    /**
     * Nonzero only when not dragging, the list is not empty, the bottom of the last item plus its
     * trailing margin lies above layoutTop, and scrollOffset equals layoutTop. Example: layoutTop
     * 800, last item at 500, margin 0 gives -300.
     */
    private int getScrollCorrection(Vector vector) {
        if (vector == items) {
            if (dragOffset != 0) return 0;
            if (items.isEmpty()) return 0;
            ContactBase contactBase = (ContactBase) items.lastElement();
            int n = contactBase.getType();
            int n2 = items.lastElement() == firstItem ? smallSpacing : baseMargin;
            if (n + n2 >= layoutTop) return 0;
            if (scrollOffset != layoutTop) return 0;
            return -(layoutTop - contactBase.getType() - (contactBase == firstItem ? smallSpacing : baseMargin));
        }
        // getBaseOffset always returns 0, so both branches give the same value.
        int bl = getBaseOffset(vector);
        if (dragOffset != 0) {
            return 0;
        }
        if (vector.isEmpty()) {
            return 0;
        }
        ContactBase messageItem = (ContactBase) vector.lastElement();
        int n3 = messageItem.getType();
        int n4 = vector.lastElement() == firstItem ? smallSpacing : baseMargin;
        if (n3 + n4 >= layoutTop) return 0;
        if (scrollOffset != layoutTop)
            return 0;
        return -bl - (layoutTop - messageItem.getType()
                - (messageItem == firstItem ? smallSpacing : baseMargin));

    }

    /**
     * Removes the placeholder item (ignoredMessage) only when it is the last element, and returns
     * true so the caller knows to put it back. insertMessage relies on this to keep the
     * placeholder at the bottom: it is taken out before ordering and re-added by
     * commitPendingMessage afterwards.
     */
    private boolean removePendingMessage() {
        synchronized (items) {
            if (items.isEmpty()) {
                return false;
            }
            if (items.lastElement() != ignoredMessage) {
                return false;
            }
            items.removeElementAt(items.size() - 1);
            ignoredMessage.resetSelf();
            removeTrailingItem();
            onLayoutChanged();
            return true;
        }
    }

    private void removePendingEntry(ChatMessageItem messageItem) {
        try {
            PendingEdit memory = findPendingEntry(messageItem);
            if (memory != null) {
                changedItems.remove(memory);
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * The data source wins when present; otherwise the own items list is used.
     */
    private Vector getMessageList() {
        Vector vector = (Vector) getDataSource();
        if (vector != null) return vector;
        return items;
    }

    /**
     * Re-stamps the placeholder with the current time and refreshes its texts. If it is not the
     * last item, it is inserted with mode 2, which appends at the end without ordering or
     * duplicate checks. If it already is last, it is removed instead.
     */
    private void commitPendingMessage() {
        synchronized (items) {
            ignoredMessage.lastUpdate = System.currentTimeMillis();
            ignoredMessage.lastSent = ignoredMessage.lastUpdate;
            ignoredMessage.setContactName(chatManager.getTypingSummary());
            ignoredMessage.updateTexts(getLeftIconFor(ignoredMessage.getRawText(), ignoredMessage), getMessageBackground(ignoredMessage.getRawText(), ignoredMessage), getFrameBackground(ignoredMessage.getRawText(), ignoredMessage), getRightIconFor(ignoredMessage.getRawText(), ignoredMessage), getStatusBackground(ignoredMessage.getRawText(), ignoredMessage), dividerSkin.getColor());
            // Width available to the text is the view width minus baseMargin on both sides.
            ignoredMessage.setLineCount(viewWidth - baseMargin * 2);
            ignoredMessage.setAvailableWidth(bottomLimit);
            boolean bl = false;
            if (!items.isEmpty()) {
                if (items.lastElement() == ignoredMessage) {
                    bl = true;
                }
            }
            if (!bl) {
                insertMessage(ignoredMessage, false, 0L, 2);
            }
            ignoredMessage.resetSelf();
            removeTrailingItem();
            if (bl) {
                removeItem(ignoredMessage);
            }
        }
    }

    private final int getBaseOffset(Vector vector) {
        return 0;
    }

    /**
     * The restoring side must read the same keys into the same fields: firstIndex, hoverIndex and
     * bottomVisibleIndex, in that order. A null bundle is ignored.
     */
    private final void saveScrollState2(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexOnLayout_", firstIndex);
        bundle.putInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexDYOffsetOnLayout_", hoverIndex);
        bundle.putInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexMessageCountOnLayout_", bottomVisibleIndex);
    }

    /**
     * Matches by identity, newest first. Returns null when nothing matches or the scan throws.
     */
    private PendingEdit findPendingEntry(ChatMessageItem messageItem) {
        PendingEdit memory;
        try {
            for (int i = changedItems.size() - 1; i >= 0; --i) {
                memory = (PendingEdit) changedItems.elementAt(i);
                if (memory.message != messageItem) continue;
                return memory;
            }
        } catch (Throwable ex) {
        }
        return null;
    }

    private int toContentPosition(int n) {
        return n - baseMargin;
    }

    /**
     * Inserts an item in time order and positions it and every item after it. Returns the item id,
     * or -1 when the item is rejected: firstItem while offline, a duplicate, or a date separator
     * next to another one. Mode n=2, and item type 8, append at the end. n=1 places the item after
     * strictly older items; any other value also places it after items with an equal time. bl asks
     * for a date separator on a day change.
     */
    private int insertMessage(ChatMessageItem messageItem, boolean bl, long l, int n) {
        try {
            if (messageItem == firstItem && !chatManager.getContact().isAvailable() && (!TrillianAPI.GetInstance().GetCurrentAstraAccount().isConnected() || !TrillianAPI.GetInstance().GetCurrentAstraAccount().isActive())) {
                return -1;
            }
        } catch (Throwable ex) {
        }
        boolean bl4;
        synchronized (items) {
            // Section A: calculate vertical position of message
            int n5 = messageItem.getItemType() != 100 && messageItem.getItemType() != 150 ? baseMargin : smallSpacing;
            int n3 = defaultPadding;
            messageItem.setLineCount(viewWidth - baseMargin * 2);
            // Taking the placeholder out first keeps it from acting as an ordering anchor. It goes
            // back after the insert (bl3 below).
            boolean bl3 = removePendingMessage();
            int n2 = items.size();
            if (!items.isEmpty()) {
                ChatMessageItem messageItem2 = (ChatMessageItem) items.lastElement();
                if (n != 2 && messageItem.getItemType() != 8) {
                    // find the message after which the new one is ordered
                    for (n2 = items.size() - 1; n2 >= 0; --n2) {
                        if (n == 1) {
                            // A lastUpdate of 100 or less is treated as no timestamp. Only when
                            // both items have one is lastUpdate compared; otherwise lastSeen
                            // decides. Items of type 8 never serve as the anchor. If no anchor is
                            // found, n2 ends at -1 and the item goes to index 0.
                            if (((ContactBase) items.elementAt(n2)).lastUpdate > 100L && messageItem.lastUpdate > 100L) {
                                if (((ContactBase) items.elementAt(n2)).lastUpdate < messageItem.lastUpdate && ((ChatMessageItem) items.elementAt(n2)).getItemType() != 8) {
                                    break;
                                }
                            } else if (((ContactBase) items.elementAt(n2)).lastSeen < messageItem.lastSeen && ((ChatMessageItem) items.elementAt(n2)).getItemType() != 8) {
                                break;
                            }
                        } else if (((ContactBase) items.elementAt(n2)).lastUpdate > 100L && messageItem.lastUpdate > 100L
                                ? ((ContactBase) items.elementAt(n2)).lastUpdate <= messageItem.lastUpdate && ((ChatMessageItem) items.elementAt(n2)).getItemType() != 8
                                : ((ContactBase) items.elementAt(n2)).lastSeen <= messageItem.lastSeen && ((ChatMessageItem) items.elementAt(n2)).getItemType() != 8) {
                            break;
                        }
                    }
                    // drop the message if it duplicates one already shown nearby
                    for (int i = Math.max(Math.min(n2 + 10, items.size() - 1), 0); i >= 0; --i) {
                        ChatMessageItem messageItem3 = (ChatMessageItem) items.elementAt(i);
                        if (messageItem.lastUpdate == messageItem3.lastUpdate && StringUtils.stringEquals("ASTRA", chatManager.getContact().getMedium())
                                && (messageItem.getItemType() == 6 && messageItem3.getItemType() == 4
                                || messageItem.getItemType() == 7 && messageItem3.getItemType() == 5
                                || messageItem.getItemType() == 7 && messageItem3.getItemType() == 1)
                                || (Math.abs(messageItem.lastUpdate - messageItem3.lastUpdate) <= 60000L
                                && (messageItem.getItemType() == 6 && messageItem3.getItemType() == 4
                                || messageItem.getItemType() == 7 && messageItem3.getItemType() == 5
                                || messageItem.getItemType() == 7 && messageItem3.getItemType() == 1
                                || messageItem.getItemType() == 2 && messageItem3.getItemType() == 0
                                || messageItem.getItemType() == 3 && messageItem3.getItemType() == 1)
                                && messageItem.isSameLayout(messageItem3)
                                || messageItem.lastUpdate == messageItem3.lastUpdate
                                && (messageItem.getItemType() == 6 && messageItem3.getItemType() == 6
                                || messageItem.getItemType() == 4 && messageItem3.getItemType() == 4
                                || messageItem.getItemType() == 7 && messageItem3.getItemType() == 7
                                || messageItem.getItemType() == 5 && messageItem3.getItemType() == 5
                                || messageItem.getItemType() == 2 && messageItem3.getItemType() == 2
                                || messageItem.getItemType() == 0 && messageItem3.getItemType() == 0
                                || messageItem.getItemType() == 3 && messageItem3.getItemType() == 3
                                || messageItem.getItemType() == 1 && messageItem3.getItemType() == 1)
                                && messageItem.isSameLayout(messageItem3))) {
                            return -1;
                        }
                        if (messageItem3.lastUpdate + 86400000L < messageItem.lastUpdate && messageItem3.getItemType() != 8) {
                            break;
                        }
                    }
                    // The anchor's follower is reset and the list is laid out again from the
                    // anchor, so the new top comes from the anchor's current position: its
                    // getType() + defaultPadding.
                    if (n2 >= 0) {
                        messageItem2 = (ChatMessageItem) items.elementAt(n2);
                        if (n2 + 1 < items.size()) {
                            ((ChatMessageItem) items.elementAt(n2 + 1)).resetSelf();
                        }
                        relayoutFrom(n2, items);
                        n5 = messageItem2.getType() + defaultPadding;
                    }
                    // Turns the anchor index into the insertion index right after it.
                    ++n2;
                } else {
                    n5 = messageItem2.getType() + defaultPadding;
                }
            }
            // Decided before the list changes. The view moves after the insert when scrollBy(0,
            // false) returns true or the item is of type 1, 5, 8 or 9.
            bl4 = scrollBy(0, false) || messageItem.getItemType() == 1 || messageItem.getItemType() == 8 || messageItem.getItemType() == 9 || messageItem.getItemType() == 5;
            // If the following item is on another day, the separator is dated 10 ms before that
            // item. It is inserted first, and the new message then takes its index, so the
            // separator ends up between the two. When appending and the previous item is on
            // another day, the separator is dated 10 ms before the new message and n2 is advanced
            // past it. The nested call passes bl=false, so separators never recurse.
            if (bl && !(messageItem instanceof DateSeparatorItem) && (n2 < items.size() || n2 - 1 >= 0)) {
                // a date separator is added when the day changes
                long l3;
                if (n2 < items.size()) {
                    if (((ChatMessageItem) items.elementAt(n2)).getItemType() == 100 || ((ChatMessageItem) items.elementAt(n2)).getItemType() == 150) {
                        l3 = 0L;
                    } else if (StringUtils.isSameDay(messageItem.lastUpdate, ((ChatMessageItem) items.elementAt(n2)).lastUpdate)) {
                        l3 = 0L;
                    } else {
                        l3 = ((ChatMessageItem) items.elementAt(n2)).lastUpdate - 10L;
                    }
                } else {
                    int n11 = n2 - 1;
                    if (n11 < 0 || ((ChatMessageItem) items.elementAt(n11)).getItemType() == 100 || ((ChatMessageItem) items.elementAt(n11)).getItemType() == 150
                            || StringUtils.isSameDay(messageItem.lastUpdate, ((ChatMessageItem) items.elementAt(n11)).lastUpdate)) {
                        l3 = 0L;
                    } else {
                        l3 = messageItem.lastUpdate - 10L;
                        ++n2;
                    }
                }
                if (l3 > 0L) {
                    DateSeparatorItem dateSeparatorItem = new DateSeparatorItem(n5, l3);
                    dateSeparatorItem.lastUpdate = l3;
                    dateSeparatorItem.setUnreadFlag(false);
                    insertMessage(dateSeparatorItem, false, l3, 1);
                    if (n2 - 1 >= 0) {
                        // The separator shifted the list, so the top is recomputed from the item
                        // now just before the insertion point.
                        n5 = ((ContactBase) items.elementAt(n2 - 1)).getType() + defaultPadding;
                    }
                    updateGroupedBubbles();
                }
            }
            int n4 = n2 - 1;
            // Adds a 15 px gap next to type 100/150 items, except when the new item is of type 4
            // or 6.
            if (n4 >= 0 && n4 < items.size() && (((ChatMessageItem) items.elementAt(n4)).getItemType() == 100 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 150
                    || messageItem.getItemType() == 100 || messageItem.getItemType() == 150) && messageItem.getItemType() != 4 && messageItem.getItemType() != 6) {
                int n6;
                if (items.elementAt(n4) == firstItem) {
                    n6 = avatarHeight2;
                } else if (messageItem.getItemType() != 100 && messageItem.getItemType() != 150 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 100
                        || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 150) {
                    n6 = avatarWidth2;
                } else {
                    n6 = avatarHeight2;
                }
                n5 += n6;
                n3 += n6;
            }
            // Switching between the types {0,2,4,6,10} and {1,3,5,7,8,9} adds defaultSpacing.
            // Example: a previous item at 200 and a new type-1 item gives a top of 200+10+20 =
            // 230.
            if (n4 >= 0 && n4 < items.size() && ((messageItem.getItemType() == 0 || messageItem.getItemType() == 2 || messageItem.getItemType() == 4 || messageItem.getItemType() == 6
                    || messageItem.getItemType() == 10) && (((ChatMessageItem) items.elementAt(n4)).getItemType() == 1 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 3
                    || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 5 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 7
                    || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 8 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 9)
                    || (((ChatMessageItem) items.elementAt(n4)).getItemType() == 0 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 2
                    || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 4 || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 6
                    || ((ChatMessageItem) items.elementAt(n4)).getItemType() == 10)
                    && (messageItem.getItemType() == 1 || messageItem.getItemType() == 3 || messageItem.getItemType() == 5 || messageItem.getItemType() == 7
                    || messageItem.getItemType() == 8 || messageItem.getItemType() == 9))) {
                int n6 = defaultSpacing;
                n5 += n6;
                n3 = n6 + defaultPadding;
            }
            if (messageItem instanceof DateSeparatorItem && (n4 < items.size() && n4 >= 0 && items.elementAt(n4) instanceof DateSeparatorItem
                    || n2 < items.size() && items.elementAt(n2) instanceof DateSeparatorItem)) {
                return -1;
            }

            // Section B: insert message into list and shift the following ones
            messageItem.type = n5;
            messageItem.flags = n3;
            items.add(n2, messageItem);
            mergeWithPrevious(n2);
            updateGroupedBubbles();
            int n7 = items.size();
            // Each following item's top depends on its predecessor's final top, so all of them are
            // repositioned in order with the same gap rules.
            if (++n2 < n7) {
                int n9 = messageItem.getType() + defaultPadding;
                int n10 = defaultPadding;
                for (; n2 < n7; ++n2) {
                    ChatMessageItem messageItem2 = (ChatMessageItem) items.elementAt(n2);
                    messageItem2.resetSelf();
                    int n6 = n2 - 1;
                    if (n6 >= 0 && n6 < items.size() && (((ChatMessageItem) items.elementAt(n6)).getItemType() == 100
                            || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 150 || messageItem2.getItemType() == 100 || messageItem2.getItemType() == 150)
                            && (messageItem2.getItemType() != 4 && messageItem2.getItemType() != 6)) {
                        int n8;
                        if (((ChatMessageItem) items.elementAt(n6)).getItemType() != 100 && ((ChatMessageItem) items.elementAt(n6)).getItemType() != 150) {
                            n8 = avatarHeight2;
                        } else {
                            n8 = avatarWidth2;
                        }
                        n9 += n8;
                        n10 += n8;
                    }
                    if (n6 >= 0 && n6 < items.size() && ((messageItem2.getItemType() == 0 || messageItem2.getItemType() == 2 || messageItem2.getItemType() == 4
                            || messageItem2.getItemType() == 6 || messageItem2.getItemType() == 10) && (((ChatMessageItem) items.elementAt(n6)).getItemType() == 1
                            || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 3 || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 5
                            || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 7 || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 8
                            || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 9) || (((ChatMessageItem) items.elementAt(n6)).getItemType() == 0
                            || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 2 || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 4
                            || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 6 || ((ChatMessageItem) items.elementAt(n6)).getItemType() == 10)
                            && (messageItem2.getItemType() == 1 || messageItem2.getItemType() == 3 || messageItem2.getItemType() == 5
                            || messageItem2.getItemType() == 7 || messageItem2.getItemType() == 8 || messageItem2.getItemType() == 9))) {
                        int n8 = defaultSpacing;
                        n9 += n8;
                        n10 = n8 + defaultPadding;
                    }
                    messageItem2.type = n9;
                    messageItem2.flags = n10;
                    mergeWithPrevious(n2);
                    int n11 = messageItem2.getType();
                    // The running gap starts again from defaultPadding for the next item.
                    n10 = defaultPadding;
                    n9 = n11 + n10;
                }
            }

            // Section C: cleanup
            if ((selectedIndex < 0 || bl4) && !autoScroll2) {
                selectedIndex = items.size() - 1;
                messageItem.setUnreadFlag(!autoScroll2);
                messageItem.scrollBy(-1, 0);
            }
            // Puts the placeholder back after the new message so it stays last.
            if (bl3) {
                commitPendingMessage();
            }
            onLayoutChanged();
        }
        // Runs outside the lock. Tablets only reset the scroll-state fields. Elsewhere 10,000,000
        // px exceeds any content height, so the move goes as far down as scrollBy allows.
        if (bl4) {
            if (isTablet) {
                autoScroll = true;
                hasDrag = false;
                firstIndex = -1;
                bottomVisibleIndex = -1;
            } else {
                scrollBy(10000000, false);
            }
        }
        return messageItem.id;
    }

    /**
     * Pairs a message with its text; addPendingEntry keeps at most one per message.
     */
    private class PendingEdit {

        ChatMessageItem message;
        String text;
        long time;

    }

}
