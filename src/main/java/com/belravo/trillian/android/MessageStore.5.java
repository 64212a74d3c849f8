package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.text.DateFormat;
import java.util.Vector;

/**
 * Holds the ordered list of message items of a conversation and draws them
 * for {@link MessagesView}.
 */
abstract class MessageStore implements View.OnCreateContextMenuListener {

    private static final int CHAT_HEIGHT_TYPE = ActivityQueue.nextRequestCode();
    private static int defaultPadding = 10;
    private static int defaultSpacing = 20;
    private static int baseMargin = 0;
    private static int avatarWidth = 15;
    /**
     * TrillianApplication.getInstance() must already be set when this class is first loaded.
     */
    private static Bitmap dividerSkin = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(Drawables.dividerSkin)).getBitmap();
    private static SpinAnimation spinAnimation = new SpinAnimation();
    public static final boolean DEBUG_LAYOUT;
    private static boolean pendingRefresh;
    private static final int MAX_TEXT_LENGTH;

    private StyledTextPaint fontNormal;
    private StyledTextPaint outgoingBackground;
    private StyledTextPaint outgoingPaint;
    private StyledTextPaint mNamePaint;
    private MessagesView messagesView;
    private StyledTextPaint dividerPaint;
    private StyledTextPaint bodyStyle;
    private StyledTextPaint groupBackground;
    private StyledTextPaint mErrorPaint;
    private Object backingList;
    private ChatMessageItem activeItem;
    private int scrollOffset;
    private int layoutTop;
    private float mScrollOffsetEnd;
    private float mScrollOffsetStart;
    private int cachedWidth;
    private int cachedHeight;
    private StyledTextPaint incomingBackground;
    private int cachedHeight2;
    private StyledTextPaint incomingPaint;
    private int lastSendType;
    private StyledTextPaint headerBackground;
    private StyledTextPaint defaultIcon;
    private StyledTextPaint fallbackAltIcon;

    ArgRunnable scrollRunnable = new ArgRunnable(-1) {
        @Override
        public void run() {
            MessageStore.this.scrollBy(intValue, false);
        }
    };
    private int pendingIndex = -1;
    boolean destroyed = false;
    private ConversationListener conversationListener = new ConversationListener();
    private int dragOffset = 0;
    /**
     * Access is guarded by synchronizing on this Vector itself.
     */
    private Vector items = new Vector<>();
    private int selectedIndex = -1;
    private long lastUpdateTime = System.currentTimeMillis();

    // Cached arrow bitmaps for the up/down scroll chevrons
    private Bitmap arrowUpBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(android.R.drawable.arrow_up_float)).getBitmap();
    private Bitmap arrowDownBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(android.R.drawable.arrow_down_float)).getBitmap();
    private int pressedIndex = -1;
    private int firstIndex = -1;
    private boolean animationsEnabled = true;
    private int activeIndex = -1;
    private final int bubbleMargin;
    private final int avatarSize;
    private final int avatarType;
    private final int editedType;
    private final int footerHeight;
    private boolean hasFocus;
    private boolean clickPending;
    private boolean hasPendingSkin;
    private DateFormat timeFormat;
    private Vector itemList;
    private boolean layoutPending;
    private int firstVisibleIndex;
    private int bottomVisibleIndex;
    private OvershootSlideAnimation slideAnimation;
    private Transformation transformation;
    private boolean animating;
    private RectF animRect;
    private Vector mSelectedBubbles;
    private Vector changedItems;
    private Vector pendingItems;
    private boolean autoScroll2;
    private boolean hasChanged;
    private Vector visibleItems;
    private MessageWindows.MessageWindow chatManager;
    private boolean isTablet;
    private int viewWidth;
    private ChatMessageItem firstItem;

    /**
     * Determine which message index is hit by a tap at horizontal position `pos` and pixel `y`.
     */
    private int findItemAt(int pos, int y, boolean exact) {
        synchronized (this) {
            Vector list = getMessageList();
            int contentY = toContentPosition(pos);
            int screenY = yToContentOffset(y);
            int viewTop = dragOffset;
            int viewBot = layoutTop + viewTop;

            if (isTablet) {
                viewTop = ((ViewGroup) messagesView.getParent()).getScrollY();
                viewBot = layoutTop + viewTop;
            }
            int hitIndex = 0;
            int startIndex;
            // A point inside the visible range can start the search at the first visible item
            if (viewTop <= screenY && screenY <= viewBot) {
                startIndex = this.findFirstVisibleIndex();
            } else {
                startIndex = 0;
            }

            int contentOffset = 0;
            ContactBase active = getMessageAt(activeIndex, list);
            if (active != null) {
                // A tap below the active item's top returns the last text item above the tap. A
                // tap above it returns the first text item below. With no active item,
                // contentOffset stays 0 and the gap rule below decides.
                contentOffset = screenY - active.type;
            }

            int len = list.size();
            int nearest = -1;
            for (int i = startIndex; i < len; ++i) {
                ChatMessageItem item = (ChatMessageItem) list.elementAt(i);
                // hitIndex ends as the last text item starting above screenY. It starts at 0, not
                // -1.
                if (item.type < screenY && item.isTextType()) {
                    hitIndex = i;
                }
                if (nearest < 0 && screenY < item.type && item.isTextType()) {
                    nearest = i;
                }
                // A text item is hit when screenY falls within type..type+getState(). With
                // `exact`, the converted `pos` must also fall within
                // getOffset()..getOffset()+getTotalHeight().
                if (item.type <= screenY) {
                    if (item.isTextType() && screenY <= item.type + item.getState()
                            && (!exact || item.getOffset() <= contentY
                                    && contentY <= item.getOffset() + item.getTotalHeight())) {
                        return i;
                    }
                } else if (item.isTextType()) {
                    // The scan stops at the first text item starting below the tap. This relies on
                    // items being ordered by `type`. Non-text items never stop it.
                    break;
                }
            }

            if (contentOffset > 0) {
                return hitIndex;
            }
            if (contentOffset < 0) {
                return nearest;
            }
            if (!exact) {
                ChatMessageItem before = getMessageAt(hitIndex, list);
                ContactBase after = getMessageAt(nearest, list);
                if (before == null && after == null) {
                    return -1;
                }
                if (before == null && after != null) {
                    return nearest;
                }
                if (before != null && after == null) {
                    return hitIndex;
                }
                // The nearer neighbour wins, and ties go to hitIndex. Example: before.type=100 and
                // getState()=40, with screenY=150, gives gapBefore=10. If after.type=170,
                // gapAfter=20, so hitIndex is returned.
                int gapBefore = screenY - (before.type + before.getState());
                int gapAfter = after.type - screenY;
                if (gapBefore > gapAfter) {
                    return nearest;
                }
                return hitIndex;
            }
            // In exact mode a tap that misses every item yields -1.
            return -1;
        }
    }

    /**
     * Convert a screen Y offset into the content-space offset (inverse of drawing scroll).
     */
    private int yToContentOffset(int y) {
        int scrollOff = -this.getScrollCorrection(this.getMessageList());
        if (scrollOff == 0) {
            scrollOff = 0;
        }
        // Since scrollOff is the negated correction, this is dragOffset + y + correction. Example:
        // dragOffset 200, y 50 and no correction give 250.
        return dragOffset + y - scrollOff;
    }

    private ChatMessageItem getSelectedItem() {
        Vector list = this.getMessageList();
        return getMessageAt(selectedIndex, list);
    }

    /**
     * Scrolls the parent view by `delta`. Returns whether the view is at the bottom
     * (for a zero delta) or whether the scroll position stayed the same.
     */
    private boolean scrollBy(int delta, boolean isDeselect) {
        // On non-tablets this returns true at once, and pressedIndex/firstIndex are left as they
        // are.
        if (!isTablet) {
            return true;
        }
        pressedIndex = -1;
        firstIndex = -1;

        boolean changed = false;
        try {
            ViewGroup parent = (messagesView != null) ? ((ViewGroup) messagesView.getParent()) : null;
            if (parent != null) {
                boolean atBottom = (parent.getScrollY() + parent.getHeight()) >= messagesView.getHeight();
                if (delta != 0) {
                    int pre = parent.getScrollY();
                    // The scroll is clamped at 0 here only at the top.
                    parent.scrollTo(0, Math.max(0, parent.getScrollY() + delta));
                    if (pre != parent.getScrollY()) {
                        changed = true;
                    }
                }
                // With a nonzero delta, true means the position did not move, meaning an edge was
                // reached. With a zero delta, the result reports whether messagesView's bottom is
                // inside the parent. Any exception yields false.
                if (delta != 0) {
                    return !changed;
                }
                return atBottom;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private StyledTextPaint skinForType(int state) {
        // Same mapping as skinForStatus, except that 4 and 6 use incomingBackground with no
        // per-participant skin.
        if (state != 100 && state != 150) {
            if (state != 2 && state != 4 && state != 0 && state != 6 && state != 10) {
                if (state != 3 && state != 5 && state != 1 && state != 7 && state != 9) {
                    if (state == 8) {
                        return mNamePaint;
                    }
                    return incomingBackground;
                }
                return headerBackground;
            }
            return incomingBackground;
        }
        return fontNormal;
    }

    /**
     * Choose a skin for an item type; group chat types get a per-participant skin.
     */
    private StyledTextPaint skinForStatus(String screenName, int statusType) {
        // Types 100 and 150 use fontNormal, and 4 and 6 get a per-participant skin. Other even
        // types 0, 2 and 10 use incomingBackground, and odd types 1 through 9 use
        // headerBackground. Type 8 uses mNamePaint, and anything else uses incomingBackground.
        if (statusType != 100 && statusType != 150) {
            if (statusType != 4 && statusType != 6) {
                if (statusType != 2 && statusType != 4 && statusType != 0 && statusType != 6 && statusType != 10) {
                    if (statusType != 3 && statusType != 5 && statusType != 1 && statusType != 7 && statusType != 9) {
                        if (statusType == 8) {
                            return mNamePaint;
                        }
                        return incomingBackground;
                    }
                    return headerBackground;
                }
                return incomingBackground;
            }
            try {
                // Participant positions wrap every 13. Position 0 gets the default skin and
                // position k uses element k-1. A name not found gives -1, which ends in the catch
                // and the default skin.
                int pos = (chatManager.getContact().getMemberCount() > 0
                        ? chatManager.getContact().getMemberNames().indexOf(screenName)
                        : chatManager.getParticipants().indexOf(chatManager.getParticipant(screenName))) % 13;
                if (pos != 0 && pos < mSelectedBubbles.size()) {
                    return (StyledTextPaint) mSelectedBubbles.elementAt(pos - 1);
                }
                return incomingBackground;
            } catch (Throwable t) {
                return incomingBackground;
            }
        }
        return fontNormal;
    }

    private StyledTextPaint skinForItem(String screenName, ChatMessageItem item) {
        // A private-chat item takes dividerPaint even if it also failed. The failure check comes
        // second.
        if (item.isPrivateChat()) {
            return dividerPaint;
        }
        if (item.isFailed()) {
            return bodyStyle;
        }
        return skinForStatus(screenName, item.getItemType());
    }

    private StyledTextPaint skinForOutgoing(int state) {
        // Only types 0, 2, 4, 6 and 10 get an outgoing skin. null means none.
        if (state != 2 && state != 4 && state != 0 && state != 6 && state != 10) {
            return null;
        }
        return incomingPaint;
    }

    private StyledTextPaint outgoingSkinForItem(ChatMessageItem item) {
        if (item.isPrivateChat()) {
            return null;
        }
        if (item.isFailed()) {
            return null;
        }
        return skinForOutgoing(item.getItemType());
    }

    private final int findFirstVisibleIndex() {
        try {
            if (messagesView == null) {
                firstVisibleIndex = 0;
                return 0;
            }
            Vector items = getMessageList();
            int viewTop = dragOffset;
            // `top` is the scroll position in item coordinates, including baseOffset.
            int top = (isTablet ? ((ViewGroup) messagesView.getParent()).getScrollY() : viewTop) + getBaseOffset(items);
            int count = items.size();

            // firstVisibleIndex is a hint from the previous call. An out-of-range hint restarts at
            // 0.
            if (firstVisibleIndex < 0 || firstVisibleIndex >= count) {
                firstVisibleIndex = 0;
            }

            if (firstVisibleIndex >= 0 && firstVisibleIndex < count) {
                // The search runs forward when the hint's top is at or above `top`, and backward
                // otherwise. Any exception or failed search resets the hint and returns 0.
                if (((ContactBase) items.elementAt(firstVisibleIndex)).type <= top) {
                    // Scrolling down: find first item whose bottom edge is past `top`
                    for (int index = firstVisibleIndex; index < count; ++index) {
                        ContactBase obj = (ContactBase) items.elementAt(index);
                        if (obj.type + obj.getState() >= top) {
                            firstVisibleIndex = index;
                            return index;
                        }
                    }
                } else if (count > 0) {
                    // Scrolling up: find the nearest item above whose top edge is at or before `top`
                    for (int index = firstVisibleIndex; index >= 0; --index) {
                        if (((ContactBase) items.elementAt(index)).type <= top) {
                            firstVisibleIndex = index;
                            return index;
                        }
                    }
                }
            }
        } catch (Throwable x) {
        }
        firstVisibleIndex = 0;
        return 0;
    }

    /**
     * Starts the shift animations of the items affected when the item at
     * `start` is moved over `end` to `newStart`.
     */
    private void shiftItems(int start, int end, int newStart) {
        Vector items = this.getMessageList();
        int reverseStep = -1;
        int forwardDelta;
        int reverseDelta;
        int reverseBase;

        // Case one is when start lies strictly between end and newStart; case two is when end lies
        // between start and newStart, with end == start allowed. Otherwise only the range from
        // newStart to end is released and nothing is shifted.
        if (newStart > start && start > end || newStart < start && start < end) {
            reverseDelta = end - start;
            forwardDelta = newStart - start;
            ChatMessageItem item = getMessageAt(start, items);
            if (item != null) {
                // Every touched item gets setUnreadFlag(!animationsEnabled), so the flag tracks
                // whether animations are off.
                item.setUnreadFlag(!animationsEnabled);
                item.shiftBy(newStart - end > 0 ? -1 : 1, 0);
            }
            reverseBase = start;
        } else if (newStart > end && end >= start || newStart < end && end <= start) {
            forwardDelta = newStart - end;
            ChatMessageItem item = getMessageAt(end, items);
            if (item != null) {
                item.setUnreadFlag(!animationsEnabled);
                if (end != start) {
                    item.setDirectionFlag(forwardDelta > 0);
                    item.shiftBy(forwardDelta > 0 ? -1 : 1, 0);
                } else {
                    item.shiftBy(forwardDelta > 0 ? -1 : 1, 0);
                }
            }
            start = end;
            reverseBase = 0;
            reverseDelta = 0;
        } else {
            start = 0;
            forwardDelta = 0;
            reverseDelta = end - newStart;
            reverseBase = newStart;
        }

        if (forwardDelta != 0) {
            int step;
            if (forwardDelta > 0) {
                step = 1;
            } else {
                step = -1;
            }
            // Example: start=2, end=2, newStart=5 gives forwardDelta=3 and step 1. Item 2 is
            // shifted by -1 earlier, items 3..4 are shifted here by -1, and item 5 only gets its
            // direction flag.
            int first = start + step;
            int last = start + forwardDelta;
            int lastInner = last - step;
            int lo = Math.min(first, lastInner);
            int hi = Math.max(first, lastInner);
            // An empty inner range (first past lastInner in the step direction) skips the loop, so
            // only the item at `last` is touched.
            if (first * step <= step * lastInner) {
                for (; lo <= hi; lo++) {
                    ChatMessageItem item = getMessageAt(lo, items);
                    if (item != null) {
                        item.setUnreadFlag(!animationsEnabled);
                        int direction = newStart - end;
                        item.setDirectionFlag(direction > 0);
                        item.shiftBy(direction > 0 ? -1 : 1, 0);
                    }
                }
            }
            // The end item of the forward range gets a direction flag but is never shifted.
            ChatMessageItem item = getMessageAt(last, items);
            if (item != null) {
                item.setUnreadFlag(!animationsEnabled);
                item.setDirectionFlag(newStart - end > 0);
            }
        }

        if (reverseDelta != 0) {
            if (reverseDelta > 0) {
                reverseStep = 1;
            }
            // reverseStep stays -1 unless reverseDelta is positive. The released range runs from
            // reverseBase+reverseStep to reverseBase+reverseDelta, inclusive.
            int first = reverseBase + reverseStep;
            int last = reverseBase + reverseDelta;
            int lo = Math.min(first, last);
            int hi = Math.max(first, last);
            if (first * reverseStep <= reverseStep * last) {
                for (; lo <= hi; lo++) {
                    ChatMessageItem item = getMessageAt(lo, items);
                    if (item != null) {
                        item.setUnreadFlag(!animationsEnabled);
                        item.release();
                    }
                }
            }
        }
    }

    /**
     * Start downloading an image attachment for the currently active item.
     */
    private void startImageDownload() {
        try {
            synchronized (this) {
                Vector items = this.getMessageList();
                // Without an active item, the selected item is the target, if it is in range.
                ContactBase target = this.activeItem;
                if (target == null) {
                    if (selectedIndex >= 0 && selectedIndex < items.size()) {
                        target = (ContactBase) items.elementAt(selectedIndex);
                    }
                }

                if (target != null && target instanceof ChatMessageItem) {
                    ChatMessageItem chatItem = (ChatMessageItem) target;

                    ItemListLayout.Item currentContent = ((ChatMessageItem) target).getContentItem();
                    if (currentContent == null) {
                        if (chatItem.hasSingleAttachment()) {
                            currentContent = chatItem.getAttachmentItem();
                        } else if (chatItem.hasAttachment()) {
                            currentContent = chatItem.getLinkItem();
                        }
                    }

                    if (currentContent instanceof ChatBubbleView.MediaItem || ((ChatMessageItem) target).hasAttachment()) {
                        ChatBubbleView.MediaItem mediaItem = ((ChatMessageItem) target).getLinkItem();
                        chatItem.setAutoExpand(true);

                        // When requestDownload returns false, the media item is advanced and its
                        // view reset instead. Exceptions are only logged.
                        if (!mediaItem.requestDownload(true)) {
                            mediaItem.advance(true);
                            mediaItem.resetView();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogFile.GetInstance().Write("MessagesViewStuff.StartImageDownloadingAndShowProgress Exception: " + ex.toString());
        }
    }

    /**
     * Map a participant screen name to a group-chat label skin by its
     * position in the participant list.
     */
    private StyledTextPaint skinForLabel(String screenName, int state) {
        // Types 4 and 6 get a per-participant label from pendingItems, using the same wrap-at-13
        // rule as skinForStatus. Types 0 and 2 use groupBackground, and all others use
        // mErrorPaint.
        if (state != 4 && state != 6) {
            if (state != 0 && state != 2) {
                return mErrorPaint;
            }
            return groupBackground;
        }
        try {
            int pos = (chatManager.getContact().getMemberCount() > 0
                    ? chatManager.getContact().getMemberNames().indexOf(screenName)
                    : chatManager.getParticipants().indexOf(chatManager.getParticipant(screenName))) % 13;
            if (pos != 0 && pos < pendingItems.size()) {
                return (StyledTextPaint) pendingItems.elementAt(pos - 1);
            }
            return groupBackground;
        } catch (Throwable t) {
            return groupBackground;
        }
    }

    private void selectCurrent() {
        ChatMessageItem item = this.getSelectedItem();
        if (item != null) {
            // activeIndex changes only when the selected index holds an item.
            activeIndex = selectedIndex;
            item.markSelected();
            refreshViewAsync();
        }
    }

    public void onMessageStatus(final String accountId, final int statusCode, final long param3, final String jsonString) {
        final ChatMessageItem item = findItemByMessageId(param3);
        // Only status code 1 acts. Reactions are removed in the callback, while removeItem and the
        // layout request are deferred through ActivityQueue.
        if (item != null && statusCode == 1) {
            item.removeReactionsBy(accountId, jsonString);
            item.removeReactionsFor(accountId, jsonString);
            final MessageStore self = this;

            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.removeItem(item);
                    self.requestLayoutSafely();
                }
            });
        }
    }

    public void drawAll(Canvas canvas) {
        drawList(canvas, items);
    }

    public void onMessageUpdate(final String accountId, final int param1, final long param2, final String param3) {
        final ChatMessageItem item = findItemByMessageId(param2);
        if (item != null && param1 == 1) {
            item.removeReactionsBy(accountId, param3);
            item.removeReactionsFor(accountId, param3);
            final MessageStore self = this;

            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.removeItem(item);
                    self.requestLayoutSafely();
                }
            });
        }
    }

    public void drawList(Canvas canvas, Object itemHeights) {
        drawItems(canvas, itemHeights, 0);
    }

    /**
     * Unlike the status callbacks, this acts on every read event for a known message.
     */
    public void onMessageRead(final long messageId, final long profileId) {
        final ChatMessageItem item = findItemByMessageId(messageId);
        if (item != null) {
            ChatMessageItem.ReactionItem reaction = item.removeReaction(profileId);
            item.removeReactionById(profileId);
            chatManager.removeTypingItems(item, reaction);
            final MessageStore self = this;
            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.removeItem(item);
                    self.requestLayoutSafely();
                }
            });
        }
    }

    public void drawItems(Canvas canvas, Object itemHeights, int viewportType) {
        // The static pendingRefresh stays true only while a draw is in progress.
        pendingRefresh = true;
        autoScroll2 = true;
        boolean atTop = false;
        hasChanged = false;
        ChatBubbleView.setLayerIndex(viewportType);
        ChatBubbleView.requestRedraw();

        Vector items = this.items;
        if (itemHeights != null) {
            items = (Vector) itemHeights;
        }
        onListRefreshed();

        int scrollDeltaInner = dragOffset;
        int firstDrawnPosition = -1;
        int currentLastItem = -1;
        boolean followingLastItem = false;

        // Drawing holds the list's own monitor, the same lock findItemById takes for `items`.
        synchronized (items) {
            if (items.size() == 1 && items.firstElement() == firstItem) {
                // A single placeholder item is drawn vertically centered
                int margin = baseMargin;
                // Example: layoutTop 600 and a placeholder height of 100 place it at y=250.
                int top = (layoutTop - firstItem.getState()) / 2;
                canvas.translate(margin, top);
                firstItem.refreshContent();
                firstItem.draw(canvas, false, false);
                canvas.translate(-margin, -top);
            } else {
                int offsetYInner;
                if (viewportType == 2) {
                    View view = messagesView;
                    offsetYInner = -(view != null ? ((ViewGroup) view.getParent()).getScrollY() : 0);
                } else {
                    offsetYInner = 0;
                }
                canvas.translate(0.0F, offsetYInner);

                int correction = getScrollCorrection(items);
                if (correction != 0) {
                    scrollDeltaInner = correction;
                }

                int margin = baseMargin;
                int baseOffset = getBaseOffset(items);
                canvas.translate(margin, -scrollDeltaInner);

                int viewTop = dragOffset;
                int viewBottom = scrollOffset + viewTop;
                if (isTablet) {
                    View view = messagesView;
                    if (view != null) {
                        viewTop = ((ViewGroup) view.getParent()).getScrollY();
                    } else {
                        viewTop = 0;
                    }
                    viewBottom = viewTop + layoutTop;
                }

                saveScrollState(null);

                int size = items.size();
                int startIndex;
                if (!DEBUG_LAYOUT && viewportType != 2) {
                    startIndex = 0;
                } else {
                    startIndex = this.findFirstVisibleIndex();
                }

                // The item just before the start is included when it is firstItem, so the header
                // is not skipped.
                if (startIndex > 0 && startIndex < size && items.elementAt(startIndex - 1) == firstItem) {
                    --startIndex;
                }

                for (int i = 0; i < startIndex; ++i) {
                    ((ChatMessageItem) items.elementAt(i)).clearSelection();
                }

                boolean needsLayout = false;

                // Release the items just above the start that are off screen
                for (int index = Math.max(0, startIndex - 10); index < startIndex; ++index) {
                    ChatMessageItem obj = (ChatMessageItem) items.elementAt(index);
                    // An item counts as off screen when its bottom is above viewTop or its top is
                    // below viewBottom. baseOffset is subtracted for every item except firstItem.
                    // At most 10 items on each side are checked.
                    if ((obj.type - (obj != firstItem ? baseOffset : 0) + obj.getState() < viewTop
                            || obj.type - (obj != firstItem ? baseOffset : 0) > viewBottom)
                            && obj.setVisibleFlag(false)) {
                        removeItem(obj);
                        needsLayout = true;
                    }
                }

                int index = startIndex;
                for (; index < size; ++index) {
                    ChatMessageItem obj = (ChatMessageItem) items.elementAt(index);

                    int objectBottom = obj.type - (obj != firstItem ? baseOffset : 0) + obj.getState();
                    // Without the debug layout, views 0 and 1 also draw a margin outside the visible range
                    int threshold = (!DEBUG_LAYOUT && (viewportType == 1 || viewportType == 0)) ? 700 : 0;

                    if (objectBottom >= viewTop - threshold) {
                        int objectTop = obj.type;
                        int moveY = objectTop - (obj != firstItem ? baseOffset : 0);
                        // Items are ordered by `type`, so nothing after the first item below the
                        // bottom can be visible.
                        if (moveY > viewBottom + threshold) {
                            break;
                        }

                        // Later items reuse the previous value, so firstDrawnPosition always ends
                        // as the `type` of the first item drawn.
                        if (firstDrawnPosition < 0) {
                            atTop = index <= 0;
                        } else {
                            objectTop = firstDrawnPosition;
                        }

                        // After the loop these describe the last item drawn, and whether it is the
                        // final item in the list.
                        currentLastItem = obj.getType();
                        followingLastItem = (index + 1 == size);

                        if (obj != firstItem) {
                            canvas.translate(0.0F, -baseOffset);
                        }

                        int saved;
                        // Only the last item is moved by the slide animation, and the `animating`
                        // request is consumed on first use. Mapping an empty rect through the
                        // matrix yields just its translation. Invalidating keeps frames coming
                        // until the animation ends.
                        if (index == size - 1 && (animating || slideAnimation.hasStarted() && !slideAnimation.hasEnded())) {
                            animating = false;
                            slideAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                            animRect.set(0.0F, 0.0F, 0.0F, 0.0F);
                            transformation.getMatrix().mapRect(animRect);

                            try {
                                View view = messagesView;
                                if (view != null) {
                                    view.invalidate();
                                }
                            } catch (Throwable x) {
                            }

                            canvas.translate(animRect.left, animRect.top);
                            saved = 1;
                        } else {
                            saved = 0;
                        }

                        if (DEBUG_LAYOUT) {
                            obj.layoutContent(0, viewTop + baseOffset, 100000, viewBottom + baseOffset);
                        }

                        // Items drawn only because of the 700 px margin are drawn without
                        // refreshContent.
                        if (DEBUG_LAYOUT || obj.type - baseOffset + obj.getState() >= viewTop && obj.type - baseOffset <= viewBottom) {
                            obj.refreshContent();
                        }
                        obj.draw(canvas, index == selectedIndex, isInHighlightRange(index));

                        if (saved != 0) {
                            canvas.translate(-animRect.left, -animRect.top);
                        }
                        if (obj != firstItem) {
                            canvas.translate(0.0F, baseOffset);
                        }
                        firstDrawnPosition = objectTop;
                    }
                }

                for (int i = index; i < size; ++i) {
                    ((ChatMessageItem) items.elementAt(i)).clearSelection();
                }

                // Release the items just below the drawn range that are off screen
                int endLoop = Math.min(size, index + 10);
                for (; index < endLoop; ++index) {
                    ChatMessageItem obj = (ChatMessageItem) items.elementAt(index);
                    if ((obj.type - (obj != firstItem ? baseOffset : 0) + obj.getState() < viewTop
                            || obj.type - (obj != firstItem ? baseOffset : 0) > viewBottom)
                            && obj.setVisibleFlag(false)) {
                        removeItem(obj);
                        needsLayout = true;
                    }
                }

                // Layout is refreshed once after both release passes, not for each removed item.
                if (needsLayout) {
                    refreshLayout();
                }

                // These translations undo every earlier one, so the canvas leaves in the state it
                // arrived.
                canvas.translate(-margin, scrollDeltaInner);
                canvas.translate(0.0F, -offsetYInner);
            }
        }

        // The scroll anchor is reported only for viewport types 0 and 1. A failure there does not
        // stop the arrows from drawing.
        if (!DEBUG_LAYOUT && (viewportType == 1 || viewportType == 0)) {
            try {
                messagesView.updateScrollAnchor(firstDrawnPosition, currentLastItem, atTop, followingLastItem);
            } catch (Throwable t) {
            }
        }

        if (!isTablet) {
            // scroll indicators
            if (!scrollBy(0, false)) {
                canvas.drawBitmap(arrowDownBitmap,
                        (viewWidth - arrowDownBitmap.getWidth()) / 2,
                        scrollOffset - arrowDownBitmap.getHeight() - 7, null);
            }

            if (dragOffset > 0) {
                canvas.drawBitmap(arrowUpBitmap, (viewWidth - arrowUpBitmap.getWidth()) / 2, 7.0F, null);
            }
        }
        pendingRefresh = false;
    }

    /**
     * A reaction entry changed; re-add it and re-render the bubble.
     */
    public void onMessageEdited(final long messageId, final long editTime) {
        final ChatMessageItem item = findItemByMessageId(messageId);
        if (item != null) {
            ChatMessageItem.ReactionItem reaction = item.getReactionEntry(editTime);
            // Nothing is re-rendered when no reaction entry matches editTime.
            if (reaction != null) {
                item.addReaction(reaction.key, reaction.author, reaction.time);
                final MessageStore self = this;

                ActivityQueue.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        self.removeItem(item);
                        self.requestLayoutSafely();
                    }
                });
            }
        }
    }

    public final ChatMessageItem findItemById(int searchId) {
        synchronized (items) {
            // The scan runs from the newest item, so with duplicate ids the last one wins. The
            // result is null when none matches.
            for (int i = items.size() - 1; i >= 0; --i) {
                if (((ContactBase) items.elementAt(i)).id == searchId) {
                    return (ChatMessageItem) items.elementAt(i);
                }
            }
            return null;
        }
    }
}
