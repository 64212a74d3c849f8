package com.belravo.trillian.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.text.DateFormat;
import java.util.Vector;

/**
 * 
 * MessageStore does what it's called: holds all message items and provides the onscreen layout
 * functionality
 *
 */
abstract class MessageStore implements View.OnCreateContextMenuListener
{

    public static class OvershootSlideAnimation extends TranslateAnimation
    {

        /**
         * These offsets are computed once at class load, so ThemeResources2 must be ready before
         * this class is first used.
         */
        private static int sStartX = (int)ThemeResources2.getInstance().dpToPx(-50.0F);

        private static int sStartY = (int)ThemeResources2.getInstance().dpToPx(50.0F);

        private static int sEndX = (int)ThemeResources2.getInstance().dpToPx(0.0F);

        private static int sEndY = (int)ThemeResources2.getInstance().dpToPx(0.0F);

        public OvershootSlideAnimation() {
            super(sStartX, sEndX, sStartY, sEndY);
            setInterpolator(new OvershootInterpolator());
            setDuration(500);
            setRepeatCount(0);
            setFillAfter(true);
        }


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // The overshoot interpolator can push interpolatedTime past 1, so x briefly passes
            // sEndX before settling.
            float x = (sEndX - sStartX) * interpolatedTime + sStartX;
            t.getMatrix().reset();
            // The Y passed to the super constructor is ignored here. Y is derived from the current
            // X as 3x²/250 + x/5, so the view moves along a curve. With sStartX at -50 px (density
            // 1) the start point is (-50, 20), and X = 0 gives (0, 0). When the overshoot carries
            // X above 0, Y goes positive too.
            t.getMatrix().setTranslate(x, (3 * x * x) / 250 + x / 5);
        }
    }

    public static class SpinAnimation extends RotateAnimation
    {
        public SpinAnimation()
        {
            // The pivot is at the bitmap centre, so the spinner turns in place. For example, a
            // 48×48 bitmap rotates about (24, 24).
            super(0, 360, defaultAvatarBitmap.getWidth() / 2, defaultAvatarBitmap.getHeight() / 2);
            initialize(defaultAvatarBitmap.getWidth(), defaultAvatarBitmap.getHeight(),
                defaultAvatarBitmap.getWidth(), defaultAvatarBitmap.getHeight());
            setInterpolator(new LinearInterpolator());
            setDuration(2000);
            setRepeatCount(-1);// Loop
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation)
        {
            super.applyTransformation(interpolatedTime, transformation);
        }

    }

    private final static int CHAT_HEIGHT_TYPE = ActivityQueue.nextRequestCode();

    private static int defaultPadding = 10;

    private static int defaultSpacing = 20;

    private static int baseMargin = 0;

    private static int smallSpacing = 5;

    private static int avatarWidth2 = 15;

    private static int avatarHeight2 = 15;

    private static Bitmap defaultAvatarBitmap = ((BitmapDrawable)TrillianApplication.getApplication().getResources().getDrawable(ResourceIds.loadingSpinner)).getBitmap();

    /**
     * This must stay declared after defaultAvatarBitmap. Static initialisers run in textual order,
     * and the SpinAnimation constructor reads that bitmap's size.
     */
    private static SpinAnimation spinAnimation = new SpinAnimation();

    private static int[] darkPalette =
    {
            -14406835, -14398159, -12628700, -14401715, -11721665, -13939420,
            -11718364, -13556659, -11721685, -11712988, -14398138, -12180403 };

    private static int[] bubbleColors =
    {
            -6971728, -6901605, -5591147, -6968657, -5270102, -6377323,
            -5203050, -6580560, -5204578, -5199723, -6967128, -5728848 };

    public static final boolean DEBUG_LAYOUT = false;

    private static boolean debugMode = false;

    private final static int MAX_TEXT_LENGTH = ActivityBaseStuff.nextPermissionRequestCode();

    private StyledTextPaint fontNormal;

    private StyledTextPaint dividerSkin;

    private StyledTextPaint defaultIcon;

    private StyledTextPaint mNamePaint;

    private MessagesView messagesView;

    private StyledTextPaint deliveredBackground;

    private StyledTextPaint mWarningPaint;

    private StyledTextPaint dividerPaint;

    private StyledTextPaint bodyStyle;

    private StyledTextPaint mSubjectPaint;

    private StyledTextPaint alertIcon;

    private StyledTextPaint defaultBackground;

    private StyledTextPaint groupBackground;

    private StyledTextPaint mErrorPaint;

    private int bubbleWidth;

    private ChatMessageItem anchorBubble;

    private Object backingList;

    private ChatMessageItem activeItem;

    private int scrollOffset;

    private int layoutTop;

    private float mScrollOffsetStart;

    private float mScrollOffsetEnd;

    private int cachedWidth;

    private int cachedHeight;

    private StyledTextPaint incomingBackground;

    private int cachedOffsetA;

    private StyledTextPaint incomingPaint;

    private int cachedOffsetB;

    private StyledTextPaint headerBackground;

    private StyledTextPaint fallbackIcon;

    private StyledTextPaint fallbackAltIcon;

    private StyledTextPaint dateStyle;

    ArgRunnable scrollRunnable = new ArgRunnable(-1)
    {
        @Override
        public void run()
        {
            MessageStore.this.scrollBy(intValue, false);
        }
    };

    private int pendingIndex = -1;

    boolean destroyed = false;

    private boolean autoScroll3 = true;

    private ConversationListener listener = new ConversationListener();

    private int anchorIndex = -1;

    private int dragOffset = 0;

    private Vector items = new Vector();

    private int selectedIndex = -1;

    private long createdTime = System.currentTimeMillis();

    private long lastUpdateTime = System.currentTimeMillis();

    private long flingStart = 0;

    private String lastQuery = null;

    private int anchorPosition = 0;

    private float fontScale = 0;

    private Bitmap arrowUpBitmap = ((BitmapDrawable)TrillianApplication.getApplication().getResources().getDrawable(android.R.drawable.arrow_up_float)).getBitmap();

    private Bitmap arrowDownBitmap = ((BitmapDrawable)TrillianApplication.getApplication().getResources().getDrawable(android.R.drawable.arrow_down_float)).getBitmap();

    private int anchorOffset = 0;

    private boolean autoScroll = true;

    private int firstIndex = -1;

    private int bottomVisibleIndex = -1;

    private int hoverIndex = -1;

    private boolean autoScroll2 = true;

    private int activeIndex = -1;

    /**
     * Each of the following finals is the previous one plus one, giving consecutive values from 0
     * (bubbleMargin) to 13 (cornerRadius). Inserting or reordering one shifts every later value.
     */
    private final int bubbleMargin = 0;

    private final int avatarWidth = bubbleMargin + 1;

    private final int avatarHeight = avatarWidth + 1;

    private final int avatarSize = avatarHeight + 1;

    private final int errorType = avatarSize + 1;

    private final int editedType = errorType + 1;

    private final int innerPadding = editedType + 1;

    private final int headerType = innerPadding + 1;

    private final int footerType = headerType + 1;

    private final int headerHeight = footerType + 1;

    private final int footerHeight = headerHeight + 1;

    private final int groupType = footerHeight + 1;

    private final int avatarType = groupType + 1;

    private final int cornerRadius = avatarType + 1;

    private boolean hasPendingSkin = false;

    private boolean hasFocus = false;

    private boolean flinging = false;

    private boolean hasDrag = false;

    private DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
        DateFormat.LONG);

    private boolean hasPendingUpdate = false;

    private Vector itemList = new Vector();

    private boolean clickPending = false;

    private boolean isLocked = false;

    private int firstVisibleIndex = 0;

    private boolean mLongPressed = false;

    private int lastSendType = 0;

    private boolean lastRight = true;

    private int scrollState = 0;

    private HtmlTextParser bubbleRenderer = new HtmlTextParser();

    private boolean batchMode = false;

    private Vector imageItems = new Vector(3);

    private OvershootSlideAnimation slideAnimation = new OvershootSlideAnimation();

    private Transformation transformation = new Transformation();

    private boolean animating = false;

    private RectF animRect = new RectF();

    private Vector mSelectedBubbles = new Vector();

    private Vector leftIcons = new Vector();

    private Vector visibleItems = new Vector();

    private Vector pendingItems = new Vector();

    private Vector animatingItems = new Vector();

    private boolean bottomAnchored = false;

    private boolean hasChanged = false;

    private boolean attached = false;

    private Vector changedItems = new Vector();

    private ChatManager.ChatSession chatManager;

    private boolean isTablet;

    private int viewWidth;

    private int avatarSize2;

    private int bottomLimit;

    private ChatMessageItem ignoredMessage;

    private ChatMessageItem firstItem;

    public MessageStore(ChatManager.ChatSession chatList, boolean isTablet)
    {
        Resources rsrc = TrillianApplication.getApplication().getResources();
        this.chatManager = chatList;
        this.isTablet = isTablet;

        try
        {
            // This takes the larger of the display's two sides. If the lookup throws, anchorIndex
            // keeps its initial -1, and the clamp below raises it to 0.
            anchorIndex = Math.max(StringUtils.getDisplayWidth(),
                StringUtils.getDisplayHeight());
        }
        catch (Throwable e)
        {

        }
        anchorIndex = Math.max(anchorIndex, 0);

        // These static sizes are overwritten on every construction, so all instances share
        // whichever values were read last.
        defaultPadding = rsrc.getDimensionPixelSize(DimenIds.defaultPadding);

        defaultSpacing = rsrc.getDimensionPixelSize(DimenIds.defaultSpacing);

        avatarHeight2 = avatarWidth2 = rsrc.getDimensionPixelSize(DimenIds.avatarSize);
        baseMargin = rsrc.getDimensionPixelSize(DimenIds.baseMargin);
        smallSpacing = rsrc.getDimensionPixelSize(DimenIds.smallSpacing);


        try
        {
            viewWidth = StringUtils.getDisplayWidth();
        }
        catch (Throwable e)
        {
        }
        // A failed lookup leaves 0. Any width of 200 px or less falls back to 1000.
        viewWidth = viewWidth > 200 ? viewWidth : 1000;

        // Paints and the measured width are set up before the two placeholder items below. Their
        // constructors read incomingBackground, defaultIcon and bubbleWidth at that moment.
        initPaints();
        // Both values derive from the width after the fallback above. For example, 1080 px gives
        // avatarSize2 = 972 and bottomLimit = 864; a failed lookup gives 900 and 800.
        avatarSize2 = (int)(viewWidth * 0.9);
        bottomLimit = (int)(viewWidth * 0.8);

        updateMeasuredWidth(viewWidth);

        // This is three U+25CF circles separated by spaces. The item receives the UTF-8 byte
        // length, 11 (3 bytes per circle plus 2 spaces), not the character count of 5.
        String tmpString = "\u25cf \u25cf \u25cf";
        byte[] tmpBytes = StringUtils.encodeBytes(tmpString, "UTF-8");
        ignoredMessage = new ChatMessageItem(listener, tmpBytes, tmpBytes.length, 10,
            0,
            incomingBackground, null, 0, bubbleWidth, defaultIcon,
            false, chatManager, chatManager.getContact().getContactId(), 0L);

        firstItem = new ChatMessageItem(null, null, 0, 100,
            0,
            incomingBackground, null, 0, bubbleWidth, defaultIcon,
            false, chatManager, null, 0L);
        // This is the lowest possible key, so in ascending order this item comes before every real
        // message.
        firstItem.sortKey = Long.MIN_VALUE;
        firstItem.setDirtyFlag(defaultAvatarBitmap.getWidth());
        firstItem.setMode(3);
        ContentLayout.ImageItem img = firstItem.getContentLayout().addLinkItem(null,
            false);
        img.setBitmap(defaultAvatarBitmap);

        img.setAnimation(spinAnimation);
        // spinAnimation is static and shared by every instance. It is started only when it has not
        // started yet or has already ended, so building another store does not jump a running spin
        // back to zero.
        if (!spinAnimation.hasStarted() || spinAnimation.hasEnded())
        {
            spinAnimation.startNow();
        }

        firstItem.setListener(listener);
        firstItem.invalidate();
        firstItem.refreshLayout();
    }

    private StyledTextPaint getFallbackBackground(String name, int type)
    {
        // Both arguments are ignored, so every caller gets defaultBackground.
        return defaultBackground;
    }

    private void selectFromTouch(int x, int y, int position)
    {
        synchronized(this) {
        Vector messageItems = getMessageList();
        boolean isTextActivated = autoScroll2;
        int index = findItemAt(x, y, isTextActivated);
        ChatMessageItem currItem = getMessageAt(index, messageItems);
        boolean isDirty = false;
        if (currItem != null) {
            currItem.setUnreadFlag(!isTextActivated);
            currItem.scrollTo(toContentPosition(x), yToContentOffset(y));
            // While a range is anchored (activeIndex >= 0), the selection end moves only onto
            // items that canDrawReceipts. Otherwise it is set to the touched item, or to -1 when
            // that item cannot draw receipts.
            if (activeIndex >= 0) {
                if (currItem.canDrawReceipts()) {
                    shiftItems(activeIndex, selectedIndex, index);
                    selectedIndex = index;
                    isDirty = true;
                }
            } else {
                selectedIndex = currItem.canDrawReceipts() ? index : -1;
                isDirty = true;
            }
        } else if (activeIndex < 0) {
            // Touching empty space clears the selection end only when no range is anchored. A
            // redraw is requested only if there was a selection to clear.
            isDirty = selectedIndex >= 0;
            selectedIndex = -1;
        }

        if (isDirty) {
            refreshViewAsync();
        }}
    }

    private StyledTextPaint getBubbleBackground(String title, ChatMessageItem item)
    {
        return getFallbackBackground(title, item.getItemType());
    }

    private final boolean handleDrag(int x, int y, boolean selection)
    {
        Vector messageItems = getMessageList();
        // A drag consumed by scrolling with no anchored range returns false. Tablets skip the
        // redraw here.
        if (scrollBy(y, selection) && activeIndex < 0)
        {
            if (!isTablet)
            {
                refreshViewAsync();
            }
            return false;
        }
        if (!autoScroll2 && x != 0 && !messageItems.isEmpty())
        {
            ContactBase entry = (ContactBase)messageItems.elementAt(selectedIndex);
            if (entry instanceof ChatMessageItem
                && ((ChatMessageItem)entry).containsPoint(x, 0))
            {
                scrollBy(x, selection);
            }
        }
        if (!isTablet)
        {
            refreshViewAsync();
        }
        return true;
    }

    private ChatMessageItem getMessageAt(int index, Vector messageItems)
    {
        // Returns null for an empty list, an index out of range (including -1), or an element that
        // is not a ChatMessageItem.
        if (!messageItems.isEmpty() && index >= 0
            && index < messageItems.size()
            && (messageItems.elementAt(index) instanceof ChatMessageItem))
        {
            return (ChatMessageItem)messageItems.elementAt(index);
        }
        return null;
    }

    private void startSelection()
    {

        // Nothing to do while a selection is already active
        if (!autoScroll2)
        {
            return;
        }

        Vector messageItems = getMessageList();
        // This flag is cleared before the lookup, so the item below receives setUnreadFlag(true).
        autoScroll2 = false;
        // Picks the item at the horizontal centre and at height dragOffset + scrollOffset / 2.
        int index = findItemAt(viewWidth / 2,
            dragOffset + scrollOffset / 2, false);
        ChatMessageItem currItem = getMessageAt(index, messageItems);
        if (currItem != null)
        {
            currItem.setUnreadFlag(!autoScroll2);
            currItem.scrollTo(toContentPosition(viewWidth / 2),
                yToContentOffset(dragOffset + scrollOffset / 2));
            selectedIndex = index;
        }
        refreshViewAsync();
    }

    private void endSelection()
    {
        // Nothing to do unless a selection is active
        if (autoScroll2)
        {
            return;
        }

        // The flag is restored before the item update, so b is true below. That gives
        // setUnreadFlag(false) and scrollBy(1, 0), since 1 ^ 1 is 0.
        autoScroll2 = true;

        clearSelection();

        {
            ChatMessageItem currItem = getSelectedItem();
            if (currItem != null)
            {
                boolean b = autoScroll2;
                currItem.setUnreadFlag(!b);
                currItem.scrollBy(b ? 1 : 0, (b ? 1 : 0) ^ 1);
            }
        }
        refreshViewAsync();
    }

    private void refreshTheme()
    {
        synchronized (items)
        {
            String newQuery = ThemeResources2.getInstance().isDarkTheme() ? "black"
                : "light";

            int newPosition = ThemeResources2.getInstance().getAccentColor();
            float newScale = TrillianApplication.getApplication().getResources().getConfiguration().fontScale;
            // The rebuild happens only when dark/light mode, accent colour or font scale changed
            // since the last call. lastQuery starts null and fontScale starts at 0, so the first
            // call always rebuilds and also relays out.
            if (!StringUtils.isEqualString(lastQuery, newQuery)
                || anchorPosition != newPosition || fontScale != newScale)
            {
                boolean resize = fontScale != newScale;
                lastQuery = newQuery;
                anchorPosition = newPosition;
                fontScale = newScale;

                initPaints();
                chatManager.clearParticipantItems();
                ignoredMessage.setPaints(skinForType(ignoredMessage.getItemType()),
                    outgoingSkinForItem(ignoredMessage), getBubbleBackground(ignoredMessage.getRawText(), ignoredMessage));
                ignoredMessage.updateColors();
                firstItem.setPaints(skinForType(firstItem.getItemType()),
                    outgoingSkinForItem(firstItem), getBubbleBackground(firstItem.getRawText(), firstItem));
                firstItem.updateColors();
                int n = items.size();
                ChatMessageItem currItem;
                for (int i = 0; i < n; i++)
                {
                    // Every element is cast to ChatMessageItem. DateSeparatorItem instances get
                    // dividerSkin and no outgoing skin.
                    currItem = (ChatMessageItem)items.elementAt(i);
                    currItem.clearLayouts();
                    currItem.getContentLayout().clearCache();

                    if (currItem instanceof DateSeparatorItem)
                    {
                        currItem.setPaints(dividerSkin, null, getBubbleBackground(currItem.getRawText(), currItem));
                    }
                    else
                    {
                        currItem.setPaints(skinForItem(currItem.getRawText(), currItem),
                            outgoingSkinForItem(currItem), getBubbleBackground(currItem.getRawText(), currItem));
                    }
                    currItem.updateTexts(getLeftIconFor(currItem.getRawText(), currItem),
                        getMessageBackground(currItem.getRawText(), currItem),
                        getFrameBackground(currItem.getRawText(), currItem),
                        getRightIconFor(currItem.getRawText(), currItem),
                        getStatusBackground(currItem.getRawText(), currItem),
                        dividerSkin.getColor());

                    currItem.updateDecorations(skinForItem(currItem.getRawText(),currItem), skinForLabel(currItem.getRawText(), currItem.getItemType()));
                    currItem
                        .getContentLayout().applyTheme((int)ThemeResources2.getInstance().spToPx(20));
                    currItem.setTextPaint(getBubbleBackground(currItem.getRawText(), currItem),
                        currItem.getTextColorTheme(), currItem.getNoteColor());
                    currItem.updateColors();
                    // Text, layout and alignment are marked dirty so the next layout pass
                    // remeasures with the new paints.
                    currItem.setTextDirty(true);
                    currItem.setLayoutDirty(true);
                    currItem.setAlignmentFlags(true);
                }

                // Both lists are relaid out here only when the font scale changed. Colour-only
                // changes rely on the dirty flags set above.
                if (resize)
                {
                    refreshItems();
                }
            }
        }

    }

    private boolean canEditMessage(ChatMessageItem item) {
        if(!MessageWindowActivity.EditBubbleTextEditText.isEditingEnabled()) {
            return false;
        }
        if(activeItem.isReceiptSent() || !activeItem.isRightAligned() || activeItem.getItemType() == 8 || activeItem.isMediaPending()) {
            return false;
        }

        // An Astra account may edit with no time limit. A business account needs the editing
        // feature, and then the edit window if one is set.
        if(TrillianAPI.GetInstance().GetCurrentAstraAccount().isAstraAccount()) {
            return true;
        } else if(TrillianAPI.GetInstance().IsBusinessAccount() && TrillianAPI.GetInstance().GetCurrentAstraAccount().isFeatureEnabled("trillian.messages.editing", 1) ) {
            if(TrillianAPI.GetInstance().GetCurrentAstraAccount().hasSetting("trillian.messages.edit_window")) {
                // Edit window is given in minutes
                int window = TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntSetting("trillian.messages.edit_window");
                // window is widened to long by 60000L, so large settings cannot overflow int. For
                // example, 15 minutes adds 900000 ms.
                return item.lastUpdate + window * 60000L > System.currentTimeMillis();
            } else {
                return true;
            }
        }
        return false;
    }

    private StyledTextPaint getStatusBackground(String title, ChatMessageItem item)
    {
        return getRightIcon(title, item.getItemType());
    }

    private void clearSelection()
    {
        if (activeIndex >= 0)
        {
            Vector messageItems = getMessageList();
            // The anchor (activeIndex) may lie after the selection end, so the inclusive range
            // runs from the smaller index to the larger.
            int start = Math.min(activeIndex, selectedIndex);
            int end = Math.max(activeIndex, selectedIndex);
            ChatMessageItem item;
            for (int i = start; i <= end; i++)
            {
                item = getMessageAt(i, messageItems);
                if (item != null)
                {
                    item.release();
                }
            }
            activeIndex = -1;
            refreshViewAsync();
        }
    }

    private String getSelectedText()
    {
        String text = null;
        if (activeIndex >= 0)
        {
            Vector messageItems = getMessageList();
            int start = Math.min(activeIndex, selectedIndex);
            int end = Math.max(activeIndex, selectedIndex);

            StringBuilder str = new StringBuilder();
            ChatMessageItem item;
            for (int i = start; i <= end; i++)
            {
                item = getMessageAt(i, messageItems);
                if (item != null && item.isTextType())
                {
                    text = item.getItemText();
                    if (text != null)
                    {
                        // Every item before the last one in the range is prefixed by its header
                        // and followed by a newline; the last item gets neither. Non-text items
                        // and null text are skipped. The result is null when no range is anchored,
                        // and an empty string when the range holds no text.
                        String prefix = i < end ? formatHeader(item) : null;
                        if (prefix != null)
                        {
                            str.append(prefix);
                        }
                        str.append(text);
                        if (prefix != null)
                        {
                            str.append('\n');
                        }
                    }
                }
            }
            text = str.toString();
        }

        return text;
    }

    private StyledTextPaint getBackgroundForType(String title, int type)
    {
        // Only types 4 and 6 get a per-participant colour; every other type uses dateStyle.
        if (type != 4 && type != 6)
        {
            return dateStyle;
        }
        try
        {
            // Participant position picks one of 13 palette slots; slot 0 keeps the default
            int id = (chatManager.getContact().getCount() > 0 ? chatManager.getContact().getNameList().indexOf(title) : chatManager.getParticipants().indexOf(chatManager.getParticipant(title))) % 13;
            // Slot n maps to visibleItems[n - 1], so position 14 gives slot 1 and the first entry.
            // A name or participant that is not found yields -1. That reaches elementAt(-2) and
            // ends in the catch below, which returns dateStyle.
            if (id != 0 && id < visibleItems.size())
            {
                return (StyledTextPaint) visibleItems.elementAt(id - 1);
            }
            return dateStyle;
        }
        catch (Throwable e)
        {
            return dateStyle;
        }
    }

    private void removeTrailingItem()
    {
        synchronized (items)
        {
            // Merging needs at least two items, and the last one must be a ChatMessageItem.
            if (items.size() >= 2 && items.lastElement() instanceof ChatMessageItem)
            {
                mergeWithPrevious(items.size() - 1);
            }
        }
    }

    private StyledTextPaint getMessageBackground(String title, ChatMessageItem item)
    {
        return item.isPrivateChat() ? mWarningPaint : getBackgroundForType(title, item.getItemType());
    }

    private void updateGroupedBubbles()
    {

        synchronized (items)
        {
            try
            {

                // The walk runs from newest to oldest. Every separator for today has its date
                // hidden. The walk stops at the first item from another day. At a separator not
                // for today it returns, after re-showing the date on the earliest today separator
                // found so far.
                int m = items.size() - 1;
                DateSeparatorItem headerDateItem = null;
                int nextIndex = 0;
                ContactBase obj;
                for (int i = m; i >= 0; i--)
                {
                    obj = (ChatMessageItem)items.elementAt(i);
                    if (headerDateItem != null)
                    {
                        if (!headerDateItem.isSameDay(obj.lastUpdate))
                        {
                            break;
                        }
                    }
                    if (obj instanceof DateSeparatorItem)
                    {
                        DateSeparatorItem l = (DateSeparatorItem)obj;
                        if (!l.isMessageToday())
                        {
                            if (headerDateItem != null)
                            {
                                headerDateItem.setShowDate(true);
                                headerDateItem.updateDateText();
                            }
                            return;
                        }
                        l.setShowDate(false);
                        l.updateDateText();
                        headerDateItem = l;
                        nextIndex = i;
                    }
                }
                // The earliest today separator shows its date when it is at index 0 or the item
                // before it is from another day. As a result, only that one separator for today
                // carries the date.
                if (headerDateItem != null && (nextIndex <= 0
                    || !headerDateItem.isSameDay(((ContactBase)items.elementAt(nextIndex - 1)).lastUpdate)))
                {
                    headerDateItem.setShowDate(true);
                    headerDateItem.updateDateText();
                }
            }
            catch (Throwable e)
            {
            }
        }

    }

    private void mergeWithPrevious(int index)
    {
        synchronized (items)
        {
            // Index 0 has no predecessor, and out-of-range indexes are ignored.
            if (index < 1 || index >= items.size())
            {
                return;
            }

            ChatMessageItem prev = (ChatMessageItem)items.elementAt(index - 1);
            ChatMessageItem item = (ChatMessageItem)items.elementAt(index);
            int prevItemType = prev.getItemType();
            int itemType = item.getItemType();

            // Two items count as similar in two cases. Either both types are in {0, 2, 4, 6, 10}
            // and the raw text is equal, or both types are in {1, 3, 5, 7, 8, 9} with any text.
            boolean similar = (StringUtils.isEqualString(item.getRawText(), prev.getRawText())
                && (itemType == 0 || itemType == 2 || itemType == 4
                || itemType == 10 || itemType == 6)
                && (prevItemType == 0 || prevItemType == 2 || prevItemType == 4
                || prevItemType == 10 || prevItemType == 6))
                || ((itemType == 1 || itemType == 3 || itemType == 5
                || itemType == 8 || itemType == 9 || itemType == 7)
                && (prevItemType == 1 || prevItemType == 3 || prevItemType == 5
                || prevItemType == 8 || prevItemType == 9 || prevItemType == 7));

            // Join into the previous group when within five minutes of its head
            if ((similar && prev.isFailed() == item.isFailed()
                    && Math.abs(prev.getGroupHead().lastUpdate - item.lastUpdate) <= 5 * 60
                    * 1000 && !item.isMediaPending() && !prev.isMediaPending()
                    && item.lastReceived <= 0L && prev.lastReceived <= 0L))
            {
                // The five-minute limit is 300000 ms measured from the group head, not from prev.
                // A chain of messages one minute apart therefore still splits once it spans more
                // than five minutes. A differing failed state, pending media, or any lastReceived
                // above 0 also keeps the items apart.
                prev.linkAfter(item);
                if (prev.isSameGroup(item))
                {
                    // Mode 5 is used for the first type set and mode 6 for the second.
                    prev.setMode(itemType != 0 && itemType != 2 && itemType != 4
                        && itemType != 6 && itemType != 10 ? 6 : 5);
                }
            }
        }
    }

    private StyledTextPaint getFrameBackground(String title, ChatMessageItem item)
    {
        // Private chats and inline shares both use deliveredBackground; everything else takes the
        // left-icon paint.
        return item.isPrivateChat() ? deliveredBackground : (item.isInlineShare()
            ? deliveredBackground
            : getLeftIconFor(title, item));
    }

    private void refreshItems()
    {
        layoutItems(items);
        if (getDataSource() != null)
        {
            layoutItems((Vector)getDataSource());
        }
    }

}
