package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import java.util.HashMap;
import java.util.Vector;

abstract class MessageStore implements View.OnCreateContextMenuListener {
    // Layout constants.
    private static int defaultSpacing = 20;
    private static int baseMargin = 0;
    private static int smallSpacing = 5;
    private static int avatarWidth2 = 15;
    private static SpinAnimation spinAnimation = new SpinAnimation();
    private static int[] bubbleColors = {-6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050,
            -6580560, -5204578, -5199723, -6967128, -5728848};
    /**
     * Static, so shared by every store. Detaching any current view clears it.
     */
    private static boolean pendingRefresh;
    private StyledTextPaint dividerSkin;
    private MessagesView messagesView;
    private StyledTextPaint incomingPaint;
    private StyledTextPaint outgoingPaint;
    private StyledTextPaint statusPaint;
    private StyledTextPaint timePaint;
    private StyledTextPaint namePaint;
    private StyledTextPaint linkPaint;
    private int backgroundColor;
    private Object backingList;
    private ChatMessageItem activeItem;
    private int scrollOffset;
    private int layoutTop;
    private float lastTouchX;
    private float lastTouchY;
    private int mTouchDownX;
    private int mTouchDownY;
    private int lastMoveX;
    private int lastMoveY;
    private StyledTextPaint systemPaint;
    private StyledTextPaint highlightPaint;
    /**
     * value is set right before posting. The -1 default is never used by the posting code here.
     */
    IntRunnable scrollRunnable = new IntRunnable(-1) {
        @Override
        public void run() {
            MessageStore.this.scrollBy(value, false);
        }
    };
    private int pendingIndex = -1;
    boolean destroyed = false;
    private ConversationListener conversationListener = new ConversationListener();
    // Message views for this contact/group.
    private Vector messageViews = new Vector<>();
    // Index in messageViews of currently selected list item. -1 = none.
    private int selectedIndex = -1;
    private long anchorMsgTs = System.currentTimeMillis();
    private long lastUpdateTime = System.currentTimeMillis();
    private String lastQuery = null;
    private int anchorPosition = 0;
    private float fontScale = 0.0F;
    private Bitmap arrowUpBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(android.R.drawable.arrow_up_float)).getBitmap();
    private Bitmap arrowDownBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(android.R.drawable.arrow_down_float)).getBitmap();
    private int anchorOffset = 0;
    private boolean autoScroll = true;
    private int firstIndex = -1;
    private int bottomVisibleIndex = -1;
    private int hoverIndex = -1;
    private boolean autoScroll2 = true;
    private int highlightedSubIndex = -1;
    private final int arrowShadowHeight;
    private final int bubblePaddingX;
    private final int bubblePaddingY;
    private final int avatarSize;
    private final int avatarMargin;
    private final int timestampWidth;
    private boolean isDragging;
    private boolean hasFocus;
    private boolean flinging;
    private boolean hasDrag;
    private Vector itemList;
    private boolean clickPending;
    private boolean isLocked;
    private int scrollTarget;
    private boolean layoutRequested;
    private boolean scrollEnabled;
    private int contentHeight;
    private boolean animating;
    private OvershootSlideAnimation slideAnimation;
    private Transformation slideTransformation;
    private boolean animationRunning;
    private Vector visibleItems;
    private Vector pendingUpdates;
    private boolean bottomAnchored;
    private boolean selectionMode;
    private Vector removedItems;
    private ChatSessionManager.ChatSession chatManager;
    private boolean isTablet;
    private int cachedWidth;
    private int bubbleAvatarWidth;
    private ChatMessageItem ignoredMessage;
    private ChatMessageItem mFirstItem;

    public boolean handleKey(int keyCode, KeyEvent event) {
        // BACK is consumed only while a sub-selection exists. Otherwise it passes on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (highlightedSubIndex >= 0) {
                clearSelection();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER ||
                   keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (handleClick()) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Each D-pad press moves by 60 px, the same step used for generic motion below.
            if (handleDrag(-60, 0, true)) {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (handleDrag(60, 0, true)) {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (handleDrag(0, -60, true)) {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (handleDrag(0, +60, true)) {
                return true;
            }
        }
        return false;
    }

    public void refreshMessage(long timestamp, long parent) {
        ChatMessageItem topItem = findItemByTime(timestamp);
        if (topItem != null) {
            ChatMessageItem.ReactionItem child = topItem.getReactionEntry(parent);
            if (child != null) {
                topItem.addReaction(child.sender, child.reaction, child.timestamp);
                final ChatMessageItem item2 = topItem;
                // The item is re-added with its reaction now, and removal plus relayout run later
                // on the UI queue.
                ActivityQueue.getInstance().post(new Runnable() {
                        public void run() {
                            removeItem(item2);
                            requestLayoutSafely();
                        }
                    });
            }
        }
    }

    public final ChatMessageItem findItemByTime(long timestamp) {
        synchronized (messageViews) {
            // Scanning from the newest item returns the latest match when timestamps repeat.
            for (int i = messageViews.size() - 1; i >= 0; i--) {
                if (((ContactBase) messageViews.elementAt(i)).timestamp == timestamp) {
                    return (ChatMessageItem) messageViews.elementAt(i);
                }
            }
            return null;
        }
    }

    public void onSizeChanged(int widthSpec, int heightSpec) {
        Vector messages = getMessageList();
        layoutRequested = false;
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        boolean didScroll = false;
        // A large height change means the soft keyboard was shown or hidden: remember the
        // anchored item so its position can be kept.
        if (Math.abs(contentHeight - height) > StringUtils.getKeyboardThreshold() / 3 && contentHeight > 0) {
            try {
                MessageWindowActivity curActivity = MessageWindowsActivity.getLatestInstance();
                if (curActivity.chatSession == chatManager) {
                    ChatMessageItem curItem = curActivity.chatView.getAnchorItem();
                    if (curItem != null) {
                        firstIndex = messages.indexOf(curItem);
                        hoverIndex = ((LinearLayout.LayoutParams) curActivity.chatView.getLayoutParams()).bottomMargin;
                        bottomVisibleIndex = messages.size();
                        autoScroll = false;
                        didScroll = firstIndex >= 0;
                    }
                }
            }
            catch (Throwable ignore) {
            }
            if (!didScroll) {
                saveScrollState(null);
            }
        }
        synchronized (messages) {
            boolean widthChanged = updateMeasuredWidth(width);
            if (width != cachedWidth || widthChanged) {
                cachedWidth = width;
                // Bubbles get 90% of the width, for example 720 px gives 648.
                bubbleAvatarWidth = (int) (width * 0.9);
                refreshItems();
            }
            // getViewportHeight reports this height.
            layoutTop = height;
        }
        int oldHeight = contentHeight;
        boolean heightChanged = oldHeight != height;
        int scrollY = oldHeight - height;
        contentHeight = height;
        int scrollTo = -1;
        if (!isTablet) {
            // On phones the content is exactly the viewport, and the scroll delta is taken from
            // the previous viewport height.
            scrollY = scrollOffset - height;
            scrollOffset = height;
            messagesView.setContentSize(cachedWidth, height);
        } else {
            int bottom;
            synchronized (this) {
                if (!messages.isEmpty()) {
                    ContactBase last = (ContactBase) messages.lastElement();
                    bottom = last.getBottom() + (messages.lastElement() == mFirstItem ? smallSpacing : baseMargin);
                    int state = last.getState();
                    View parent = (View) messagesView.getParent();
                    // If the last item's top is inside the visible part of the parent and its
                    // state differs from the one last recorded, the view re-enables auto-scroll
                    // and drops any saved anchor. Each state is acted on only once, because
                    // anchorOffset records it.
                    if (parent.getScrollY() <= last.top
                            && parent.getScrollY() + parent.getHeight() > last.top
                            && !didScroll && anchorOffset != state) {
                        anchorOffset = state;
                        autoScroll = true;
                        firstIndex = -1;
                    }
                    if (firstIndex >= 0) {
                        // The saved anchor is used only when no messages arrived since it was
                        // taken. If the anchor was the last item, auto-scroll takes over.
                        // Otherwise the view scrolls so the anchor keeps its old distance from the
                        // bottom: anchor bottom 2400, height 800, margin 100 gives 1700. In every
                        // path the saved anchor is cleared afterwards.
                        if (bottomVisibleIndex == messages.size()) {
                            if (firstIndex >= messages.size() - 1) {
                                autoScroll = true;
                                firstIndex = -1;
                                hoverIndex = 0;
                            } else if (!autoScroll) {
                                try {
                                    scrollTo = ((ContactBase) messages.elementAt(firstIndex)).getBottom() - height + hoverIndex;
                                } catch (Throwable ignore) {
                                }
                                firstIndex = -1;
                                hoverIndex = 0;
                            } else {
                                firstIndex = -1;
                                hoverIndex = 0;
                            }
                        } else {
                            firstIndex = -1;
                            hoverIndex = 0;
                        }
                    }
                } else {
                    bottom = 0;
                }
            }
            int optimalHeight = Math.max(bottom, getViewportHeight());
            messagesView.setContentSize(cachedWidth, optimalHeight);
            if (autoScroll) {
                // Large enough to scroll to the end.
                scrollY = 10000000;
            }
            scrollOffset = optimalHeight;
        }
        if ((scrollY != 0 || scrollTo > 0) && scrollEnabled) {
            // The chat view's auto-scroll is switched off for this scroll and back on in the next
            // queued pass, so the two scrolls don't fight.
            Runnable restoreAutoScroll = () -> {
                MessageWindowActivity activity = MessageWindowsActivity.getLatestInstance();
                if (activity != null && activity.chatSession == chatManager) {
                    activity.chatView.setAutoScroll(false);
                    ActivityQueue.getInstance().post(() -> activity.chatView.setAutoScroll(true));
                }
            };
            // A target of 0 counts as "no target", so a restore to the very top falls back to the
            // relative scroll. Once the user has touched (hasDrag), auto-scroll stays off after
            // this programmatic scroll.
            if (scrollTo > 0 && !autoScroll) {
                if (messagesView.getParent() instanceof MessagesView.ScrollContainer) {
                    if (hasDrag) {
                        autoScroll = false;
                    }
                    ((MessagesView.ScrollContainer) messagesView.getParent()).scrollTo(scrollTo, restoreAutoScroll);
                }
            } else if (scrollY != 0) {
                if (messagesView.getParent() instanceof MessagesView.ScrollContainer) {
                    if (hasDrag) {
                        autoScroll = false;
                    }
                    ((MessagesView.ScrollContainer) messagesView.getParent()).scrollBy(scrollY, restoreAutoScroll);
                } else {
                    // Without a ScrollContainer the absolute target is current scroll plus the
                    // delta, applied later on the queue through scrollRunnable.
                    scrollRunnable.value = ((View) messagesView.getParent()).getScrollY() + scrollY;
                    if (hasDrag) {
                        autoScroll = false;
                    }
                    ActivityQueue.getInstance().post(scrollRunnable);
                }
            }
        }
        if (heightChanged) {
            MessageWindowActivity mainWindowActivity = MessageWindowsActivity.getLatestInstance();
            if (mainWindowActivity != null && mainWindowActivity.chatSession == chatManager) {
                mainWindowActivity.chatView.setAutoScroll(false);
                ActivityQueue.getInstance().post(() -> mainWindowActivity.chatView.setAutoScroll(true));
            }
        }
    }

    public final void refreshAllItems() {
        synchronized (messageViews) {
            int curItem = messageViews.size();
            for (int i = 0; i < curItem; i++) {
                ChatMessageItem item = (ChatMessageItem) messageViews.elementAt(i);
                if (item.updateTexts(getLeftIconFor(item.getRawText(), item),
                                     getMessageBackground(item.getRawText(), item),
                                     getFrameBackground(item.getRawText(), item),
                                     getRightIconFor(item.getRawText(), item),
                                     getStatusBackground(item.getRawText(), item),
                                     dividerSkin.getColor()))
                    {
                    // A changed item can change height, so every item from i onward is laid out
                    // again.
                    relayoutFrom(i, messageViews);
                }
            }
        }
        refreshViewAsync();
    }

    public boolean handleTouch(MotionEvent event) {
        try {
            Vector messages = getMessageList();
            ChatMessageItem wasTouched = getCurrentMessageAt(findItemAt((int) event.getX(), (int) event.getY(),
                                                                        false), messages);
            ChatMessageItem previousTouched = activeItem;
            boolean expandFlag = false;
            if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (wasTouched != null) {
                    expandFlag = wasTouched.isExpanded();
                    wasTouched.setHighlighted(false);
                }
                if (previousTouched != null) {
                    // A redraw is needed if either the item under the pointer or the item touched
                    // on down is expanded.
                    if (expandFlag == true || previousTouched.isExpanded()) {
                        expandFlag = true;
                    }
                    previousTouched.setHighlighted(false);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (wasTouched == null && previousTouched != null) {
                    expandFlag = previousTouched.isExpanded();
                    previousTouched.setHighlighted(false);
                }
            }

            // Redraw only if needed.
            if (expandFlag) {
                refreshViewAsync();
            }

            // Any touch turns off auto-scroll to the bottom.
            autoScroll = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hasDrag = true;
                isDragging = false;
                clickPending = true;
                hasFocus = false;
                flinging = false;
                mTouchDownX = (int) event.getX();
                mTouchDownY = (int) event.getY();
                activeItem = getCurrentMessageAt(findItemAt(mTouchDownX, mTouchDownY, false), messages);
                if (!autoScroll2) {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    if (lastTouchX >= 0.0F && lastTouchY >= 0.0F) {
                        selectFromTouch((int) event.getX(), (int) event.getY(), 0);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Once the pointer leaves the 10 pixel slop it is no longer a click.
                clickPending = Math.abs(mTouchDownX - (int) event.getX()) <= 10
                        && Math.abs(mTouchDownY - (int) event.getY()) <= 10 ? clickPending : false;
                isDragging = Math.abs(mTouchDownX - (int) event.getX()) <= 10
                        && Math.abs(mTouchDownY - (int) event.getY()) <= 10 ? isDragging : true;
                lastMoveX = (int) event.getX();
                lastMoveY = (int) event.getY();
                if (highlightedSubIndex >= 0) {
                    ChatMessageItem item = getCurrentMessageAt(selectedIndex, messages);
                    if (item != null) {
                        selectFromTouch((int) event.getX(), toScrollPosition(item.getContentWidth() + 1), 2);
                    }
                }
                if (!isTablet || highlightedSubIndex >= 0) {
                    // The scroll delta is measured from lastTouchY, which ACTION_MOVE never
                    // updates. On tablets this drags only while a sub-selection is active.
                    handleDrag(0, (int) (lastTouchY - event.getY()), false);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isDragging = false;
                if (clickPending) {
                    lastTouchX = event.getX();
                    float touchY = event.getY();
                    lastTouchY = touchY;
                    float touchX = lastTouchX;
                    if (touchX >= 0.0F && touchY >= 0.0F) {
                        selectFromTouch((int) touchX, (int) touchY, 1);
                        if (highlightedSubIndex < 0 && findItemAt((int) lastTouchX, (int) lastTouchY, true) == selectedIndex) {
                            // A second tap within 300 ms replaces the pending click.
                            if (!isLocked) {
                                // The first tap locks and schedules handleClick 300 ms later. A
                                // second qualifying tap in that window clears the lock, so the
                                // delayed run does nothing, and unlockSelection runs instead.
                                isLocked = true;
                                ActivityQueue.getInstance().postDelayed(300L, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MessageStore.this.isLocked) {
                                            MessageStore.this.isLocked = false;
                                            MessageStore.this.handleClick();
                                        }
                                    }
                                });
                            } else {
                                isLocked = false;
                                unlockSelection();
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable ignore) {
        }
        // Always unconsumed, and any exception is swallowed, so the event still reaches other
        // handlers.
        return false;
    }

    public final void cancelSending(int messageId) {
        try {
            synchronized (messageViews) {
                ChatMessageItem item = findItemById(messageId);
                if (item != null) {
                    TrillianAPI.GetInstance().CancelSendingMessage(chatManager.getWindowId(), messageId);
                    // After cancelling, the item is marked read and laid out again. Any failure,
                    // including a missing chat session, is swallowed.
                    item.setRead(true);
                    relayoutFrom(messageViews.indexOf(item), messageViews);
                    refreshViewAsync();
                }
            }
        }
        catch (Throwable ignore) {
        }
    }

    public int getViewportHeight() {
        return layoutTop;
    }

    public final void updateItemTimestamp(int messageId, long ts0, long ts1) {
        boolean testFlag;
        synchronized (messageViews) {
            ChatMessageItem item = findItemById(messageId);
            testFlag = false;
            if (item != null) {
                if (item.getItemType() == 8 &&
                    ts0 == ts1) ts1--;
                boolean saveMark = scrollBy(0, false);
                if (item.setTimes(ts0, ts1)) {
                    relayoutFrom(messageViews.lastIndexOf(item), messageViews);
                    // If the view was at the mark before the change, it is kept at the bottom.
                    // Tablets re-enable auto-scroll, and phones scroll by a distance larger than
                    // any content.
                    if (saveMark) {
                        item.setUnreadFlag(!autoScroll2);
                        item.scrollBy(-1, 0);
                        if (isTablet) {
                            autoScroll = true;
                            hasDrag = false;
                        } else {
                            scrollBy(10000000, false);
                        }
                    }
                }
                testFlag = true;
            }
        }
        if (testFlag) {
            refreshViewAsync();
        }
    }

    public boolean handleGenericMotion(MotionEvent event) {
        // Axis values are scaled by 60 so one unit matches one D-pad step.
        if (handleDrag((int) event.getX() * 60, (int) event.getY() * 60,
                                              true)) {
            return true;
        }
        return false;
    }

    public void refreshItemsFrom(long time) {
        synchronized (messageViews) {
            int curItem = messageViews.size();
            int msgIndex = 0;
            // pastIndex ends as the last expiring item. The second pass shows read receipts from
            // there to the end. With time > 0 and nothing expiring it starts at 0. With time <= 0
            // and nothing expiring it is skipped.
            int pastIndex = -1;
            for (int i = 0; i < curItem; i++) {
                ChatMessageItem item = (ChatMessageItem) messageViews.elementAt(i);
                boolean timeChanged = item.isExpiring(time);
                // Receipts are hidden on every item first, so only the tail chosen below shows
                // them.
                item.setReadReceiptVisible(false);
                if (timeChanged) {
                    relayoutFrom(i, messageViews);
                    pastIndex = i;
                }
                if (item.hasAttachmentsVisible()) {
                    item.setWarningFlag(false);
                    item.setWarningFlag(true);
                    relayoutFrom(i, messageViews);
                }
            }
            if (pastIndex >= 0 || time <= 0L) {
                msgIndex = pastIndex;
            }
            if (msgIndex >= 0) {
                for (; msgIndex < curItem; msgIndex++) {
                    ChatMessageItem item = (ChatMessageItem) messageViews.elementAt(msgIndex);
                    item.isExpiring(time);
                    item.setReadReceiptVisible(true);
                    relayoutFrom(msgIndex, messageViews);
                }
                refreshLayout();
            }
        }
    }

    public boolean trimHistory() {
        if (TrillianAPI.GetInstance().GetCurrentAstraAccount().hasPreference("trillian.history.viewable_for")) {
            int messageAge = TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntPreference("trillian.history.viewable_for");
            long saveTs = System.currentTimeMillis();
            // Zero or negative means no limit, so nothing is trimmed.
            if (messageAge <= 0) {
                return false;
            }
            synchronized (messageViews) {
                int curItem = messageViews.size();
                int msgIndex = -1;
                for (int i = 0; i < curItem; i++) {
                    // viewable_for is in seconds. With 3600 the cutoff is now minus 3,600,000 ms.
                    // The 1000L multiplier makes the product a long, so large values don't
                    // overflow an int.
                    if (((ChatMessageItem) messageViews.elementAt(i)).timestamp >= saveTs - messageAge * 1000L) {
                        // Items are sorted, so the rest are still inside the history window.
                        curItem = i;
                        break;
                    }
                    // msgIndex is the first item older than the window. Since the list is sorted,
                    // that is the start of the run to drop.
                    if (msgIndex < 0) {
                        msgIndex = i;
                    }
                }
                boolean removed = false;
                if (msgIndex >= 0) {
                    while (msgIndex < curItem) {
                        ((ChatMessageItem) messageViews.elementAt(msgIndex)).resetSelf();
                        // The index stays put while removing, because each removal shifts the next
                        // item into msgIndex.
                        messageViews.removeElementAt(msgIndex);
                        curItem--;
                        removed = true;
                    }
                    int nextIndex = msgIndex + 1;
                    if (nextIndex < messageViews.size()) {
                        ((ChatMessageItem) messageViews.elementAt(nextIndex)).resetSelf();
                        mergeWithPrevious(nextIndex);
                    }
                }
                if (removed) {
                    layoutItems(messageViews);
                    refreshLayout();
                }
                return false;
            }
        }
        return false;
    }

    public final void updateStatusItems() {
        synchronized (messageViews) {
            int i = messageViews.size();
            for (int j = 0; j < i; j++) {
                if (messageViews.elementAt(j) instanceof DateSeparatorItem)
                    ((DateSeparatorItem) messageViews.elementAt(j)).updateDateText();
            }
        }
        refreshViewAsync();
    }

    public final Vector getPendingItems() {
        Vector pending;
        synchronized (messageViews) {
            pending = new Vector<>();
            int numMessages = messageViews.size();
            for (int i = 0; i < numMessages; i++) {
                ChatMessageItem item = (ChatMessageItem) messageViews.elementAt(i);
                // Type-8 items are reset and returned, but they stay in messageViews.
                if (item.getItemType() == 8) {
                    item.resetSelf();
                    pending.add(item);
                }
            }
        }
        return pending;
    }

    public final Object copyItems() {
        Vector<ChatMessageItem> out;
        synchronized (messageViews) {
            out = new Vector<>();
            // Originals are mapped to their copies first, so relink can redirect references
            // between items to the new list. A second pass is needed because a later copy may be
            // referenced by an earlier one.
            HashMap mapping = new HashMap<>(messageViews.size());
            for (int i = 0; i < messageViews.size(); i++) {
                ChatMessageItem item = (ChatMessageItem) messageViews.elementAt(i);
                ChatMessageItem copy = item.cloneWithData();
                mapping.put(item, copy);
                out.add(copy);
            }
            // Point references between the copies at the copies, not the originals.
            for (ChatMessageItem item : out) {
                item.relink(mapping);
            }
            // The copy is kept so deleteMessages can prune it too.
            backingList = out;
        }
        return out;
    }

    public void deleteMessages(String account, String contact, int rangeStart, int rangeEnd, long timestamp) {
        boolean copyChanged;
        synchronized (messageViews) {
            int i = messageViews.size() - 1;
            copyChanged = false;
            boolean changed = false;
            // Walking backwards keeps indexes of unvisited items valid after remove(i). A positive
            // timestamp deletes exact matches only. Otherwise the date range decides.
            for (; i >= 0; i--) {
                ChatMessageItem item = (ChatMessageItem) messageViews.elementAt(i);
                if (timestamp > 0L) {
                    if (timestamp != item.timestamp) {
                        continue;
                    }
                    item.clearSelection();
                    messageViews.remove(i);
                } else {
                    if (!StringUtils.isInDateRange(item.timestamp, rangeStart, rangeEnd)) {
                        continue;
                    }
                    item.clearSelection();
                    messageViews.remove(i);
                }
                changed = true;
            }
            // Drop date separators left at the end of the list.
            int last = messageViews.size() - 1;
            while (last >= 0 && (ChatMessageItem) messageViews.elementAt(last) instanceof DateSeparatorItem) {
                messageViews.remove(last);
                last--;
                changed = true;
            }
            if (changed) {
                layoutItems(messageViews);
            }
        }
        // The same deletion is applied to the list handed out by copyItems, under that list's own
        // lock.
        Object copy = backingList;
        if (copy != null) {
            Vector vector = (Vector) copy;
            synchronized (vector) {
                for (int i = vector.size() - 1; i >= 0; i--) {
                    ChatMessageItem item = (ChatMessageItem) vector.elementAt(i);
                    if (timestamp > 0L) {
                        if (timestamp != item.timestamp) {
                            continue;
                        }
                        item.clearSelection();
                        vector.remove(i);
                    } else {
                        if (!StringUtils.isInDateRange(item.timestamp, rangeStart, rangeEnd)) {
                            continue;
                        }
                        item.clearSelection();
                        vector.remove(i);
                    }
                    copyChanged = true;
                }
                int last = vector.size() - 1;
                while (last >= 0 && (ChatMessageItem) vector.elementAt(last) instanceof DateSeparatorItem) {
                    vector.remove(last);
                    last--;
                    copyChanged = true;
                }
                if (copyChanged) {
                    layoutItems(vector);
                }
            }
        }
        refreshLayout();
    }

    public final void detachView(MessagesView view) {
        itemList.remove(view);
        // Only the current view's selections and scroll state are cleared. Another remaining view
        // then becomes current.
        if (this.messagesView == view) {
            for (int i = 0; i < messageViews.size(); i++) {
                ((ChatMessageItem) messageViews.elementAt(i)).clearSelection();
            }
            if (bottomAnchored) {
                saveScrollState(null);
            }
            this.messagesView = null;
            hasDrag = false;
            bottomAnchored = false;
            pendingRefresh = false;
        }
        if (!itemList.isEmpty()) {
            // messagesView is assigned before attachView runs, so the first remaining view is
            // current during the call.
            attachView(messagesView = (MessagesView) itemList.firstElement(), null, false);
        }
    }

    public void markDestroyed() {
        destroyed = true;
    }

    public final boolean isLastItemSelected() {
        synchronized (messageViews) {
            // True only when the list is non-empty and its last element is ignoredMessage.
            if (messageViews.isEmpty() || messageViews.lastElement() != ignoredMessage) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasItemsBeyondFirst() {
        synchronized (messageViews) {
            // False for an empty list or one holding only mFirstItem.
            if (!messageViews.isEmpty() && (messageViews.size() != 1 ||
                                            messageViews.firstElement() != mFirstItem))
                return true;
            return false;
        }
    }

    public void postMessageUpdate(final long timestamp, final long timestamp2,
                                  final String message) {
        // Each of these posts its update to run later on the ActivityQueue rather than on the
        // caller's thread.
        final MessageStore store = this;
        ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    store.updateMessageStatus(timestamp, timestamp2, message);
                }
            });
    }

    public void postUpdateAtTime(final long timestamp) {
        final MessageStore store = this;
        ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    store.cancelMessage(timestamp);
                }
        });
    }

    public void postRefresh(final long timestamp) {
        final MessageStore store = this;
        ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    store.retryMessage(timestamp);
                }
            });
    }
}
