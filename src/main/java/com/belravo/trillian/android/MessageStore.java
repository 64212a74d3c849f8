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
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import java.util.HashMap;
import android.view.ContextMenu;
import android.widget.Toast;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.widget.TextView;
import com.google.android.material.snackbar.Snackbar;
import java.util.Calendar;
import java.util.Iterator;
import android.view.Menu;
import java.util.Locale;
import org.apache.http.util.ByteArrayBuffer;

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
            setRepeatCount(INFINITE);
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

    private boolean widthUnmeasured = true;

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

    private boolean notSelecting = true;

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

    private MessageWindows.MessageWindow chatManager;

    private boolean isTablet;

    private int viewWidth;

    private int avatarSize2;

    private int bottomLimit;

    private ChatMessageItem ignoredMessage;

    private ChatMessageItem firstItem;

    public MessageStore(MessageWindows.MessageWindow chatList, boolean isTablet)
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
            false, chatManager, chatManager.getContact().getName(), 0L);

        firstItem = new ChatMessageItem(null, null, 0, 100,
            0,
            incomingBackground, null, 0, bubbleWidth, defaultIcon,
            false, chatManager, null, 0L);
        // This is the lowest possible key, so in ascending order this item comes before every real
        // message.
        firstItem.receivedTime = Long.MIN_VALUE;
        firstItem.setDirtyFlag(defaultAvatarBitmap.getWidth());
        firstItem.setMode(3);
        MessageContainer.ImageElement img = firstItem.getContentLayout().InsertImage(null,
            false);
        img.UpdateImage(defaultAvatarBitmap);

        img.ApplyAnimation(spinAnimation);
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
        boolean isTextActivated = notSelecting;
        int index = findItemAt(x, y, isTextActivated);
        ChatMessageItem currItem = getMessageAt(index, messageItems);
        boolean isDirty = false;
        if (currItem != null) {
            currItem.setSelectable(!isTextActivated);
            currItem.setCursor(toContentPosition(x), yToContentOffset(y));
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
        return getFallbackBackground(title, item.getMessageType());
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
        if (!notSelecting && x != 0 && !messageItems.isEmpty())
        {
            ContactBase entry = getMessageAt(selectedIndex, messageItems);
            if (entry instanceof ChatMessageItem
                && ((ChatMessageItem)entry).hitTest(x, 0))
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

    /** The item drawn at height y of the list (MessagesView's scroll anchor), or null. */
    final ChatMessageItem getItemAt(int y) {
        return getMessageAt(findItemAt(viewWidth / 2, y, false), getMessageList());
    }

    private void startSelection()
    {

        // Nothing to do while a selection is already active
        if (!notSelecting)
        {
            return;
        }

        Vector messageItems = getMessageList();
        // This flag is cleared before the lookup, so the item below receives setUnreadFlag(true).
        notSelecting = false;
        // Picks the item at the horizontal centre and at height dragOffset + scrollOffset / 2.
        int index = findItemAt(viewWidth / 2,
            dragOffset + scrollOffset / 2, false);
        ChatMessageItem currItem = getMessageAt(index, messageItems);
        if (currItem != null)
        {
            currItem.setSelectable(!notSelecting);
            currItem.setCursor(toContentPosition(viewWidth / 2),
                yToContentOffset(dragOffset + scrollOffset / 2));
            selectedIndex = index;
        }
        refreshViewAsync();
    }

    private void endSelection()
    {
        // Nothing to do unless a selection is active
        if (notSelecting)
        {
            return;
        }

        // The flag is restored before the item update, so b is true below. That gives
        // setUnreadFlag(false) and scrollBy(1, 0), since 1 ^ 1 is 0.
        notSelecting = true;

        clearSelection();

        {
            ChatMessageItem currItem = getSelectedItem();
            if (currItem != null)
            {
                boolean b = notSelecting;
                currItem.setSelectable(!b);
                currItem.moveFocus(b ? 1 : 0, (b ? 1 : 0) ^ 1);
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
                ignoredMessage.setTextPaints(skinForType(ignoredMessage.getMessageType()),
                    outgoingSkinForItem(ignoredMessage), getBubbleBackground(ignoredMessage.getSender(), ignoredMessage));
                ignoredMessage.updateColors();
                firstItem.setTextPaints(skinForType(firstItem.getMessageType()),
                    outgoingSkinForItem(firstItem), getBubbleBackground(firstItem.getSender(), firstItem));
                firstItem.updateColors();
                int count = items.size();
                ChatMessageItem currItem;
                for (int i = 0; i < count; i++)
                {
                    // Every element is cast to ChatMessageItem. DateSeparatorItem instances get
                    // dividerSkin and no outgoing skin.
                    currItem = (ChatMessageItem)items.elementAt(i);
                    currItem.clearLayouts();
                    currItem.getContentLayout().RestoreFailedCacheState();

                    if (currItem instanceof DateSeparatorItem)
                    {
                        currItem.setTextPaints(dividerSkin, null, getBubbleBackground(currItem.getSender(), currItem));
                    }
                    else
                    {
                        currItem.setTextPaints(skinForItem(currItem.getSender(), currItem),
                            outgoingSkinForItem(currItem), getBubbleBackground(currItem.getSender(), currItem));
                    }
                    currItem.updateTexts(getLeftIconFor(currItem.getSender(), currItem),
                        getMessageBackground(currItem.getSender(), currItem),
                        getFrameBackground(currItem.getSender(), currItem),
                        getRightIconFor(currItem.getSender(), currItem),
                        getStatusBackground(currItem.getSender(), currItem),
                        dividerSkin.getColor());

                    currItem.updateDecorations(skinForItem(currItem.getSender(),currItem), skinForLabel(currItem.getSender(), currItem.getMessageType()));
                    currItem
                        .getContentLayout().SetEmoticonSize((int)ThemeResources2.getInstance().spToPx(20));
                    currItem.updateHighlight(getBubbleBackground(currItem.getSender(), currItem),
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
        if(activeItem.isReceiptSent() || !activeItem.isOutgoing() || activeItem.getMessageType() == 8 || activeItem.isMediaPending()) {
            return false;
        }

        // An Astra account may edit with no time limit. A business account needs the editing
        // feature, and then the edit window if one is set.
        if(TrillianAPI.GetInstance().GetCurrentAstraAccount().isAstraAccount()) {
            return true;
        } else if(TrillianAPI.GetInstance().IsBusinessAccount() && TrillianAPI.GetInstance().GetCurrentAstraAccount().hasIntSetting("trillian.messages.editing", 1) ) {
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
        return getRightIcon(title, item.getMessageType());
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
            int id = (chatManager.getContact().getMemberCount() > 0 ? chatManager.getContact().getMemberNames().indexOf(title) : chatManager.getParticipants().indexOf(chatManager.getParticipant(title))) % 13;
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
        return item.isPrivateChat() ? mWarningPaint : getBackgroundForType(title, item.getMessageType());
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
                int last = items.size() - 1;
                DateSeparatorItem headerDateItem = null;
                int nextIndex = 0;
                ContactBase item;
                for (int i = last; i >= 0; i--)
                {
                    item = (ChatMessageItem)items.elementAt(i);
                    if (headerDateItem != null)
                    {
                        if (!headerDateItem.isSameDay(item.lastUpdate))
                        {
                            break;
                        }
                    }
                    if (item instanceof DateSeparatorItem)
                    {
                        DateSeparatorItem separator = (DateSeparatorItem)item;
                        if (!separator.isMessageToday())
                        {
                            if (headerDateItem != null)
                            {
                                headerDateItem.setShowDate(true);
                                headerDateItem.updateDateText();
                            }
                            return;
                        }
                        separator.setShowDate(false);
                        separator.updateDateText();
                        headerDateItem = separator;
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
            int prevItemType = prev.getMessageType();
            int itemType = item.getMessageType();

            // Two items count as similar in two cases. Either both types are in {0, 2, 4, 6, 10}
            // and the raw text is equal, or both types are in {1, 3, 5, 7, 8, 9} with any text.
            boolean similar = (StringUtils.isEqualString(item.getSender(), prev.getSender())
                && (itemType == 0 || itemType == 2 || itemType == 4
                || itemType == 10 || itemType == 6)
                && (prevItemType == 0 || prevItemType == 2 || prevItemType == 4
                || prevItemType == 10 || prevItemType == 6))
                || ((itemType == 1 || itemType == 3 || itemType == 5
                || itemType == 8 || itemType == 9 || itemType == 7)
                && (prevItemType == 1 || prevItemType == 3 || prevItemType == 5
                || prevItemType == 8 || prevItemType == 9 || prevItemType == 7));

            // Join into the previous group when within five minutes of its head
            if ((similar && prev.isReceiptSent() == item.isReceiptSent()
                    && Math.abs(prev.getGroupHead().lastUpdate - item.lastUpdate) <= 5 * 60
                    * 1000 && !item.isMediaPending() && !prev.isMediaPending()
                    && item.lastReceived <= 0L && prev.lastReceived <= 0L))
            {
                // The five-minute limit is 300000 ms measured from the group head, not from prev.
                // A chain of messages one minute apart therefore still splits once it spans more
                // than five minutes. A differing failed state, pending media, or any lastReceived
                // above 0 also keeps the items apart.
                prev.linkAfter(item);
                if (prev.inSameGroup(item))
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
	private static int sidePadding = 15;	
	
	public static boolean FEATURE_ENABLED;
	
	private void layoutItems(Vector list)
	{
		if(list == null)
			return;
		
		synchronized(list)
		{
			int size = list.size();
		
			ChatMessageItem prev = null;
		
			for(int i = 0; i < size; i++)
			{
				ChatMessageItem item = (ChatMessageItem) list.elementAt(i);
		
				item.clearLayouts();
	
				item.setRowWidth(viewWidth - baseMargin * 2);
					
				if(item.getMessageType() != 100 && item.getMessageType() != 150)
				{
					item.setAvailableWidth(avatarSize2);					
				}
				else
				{
					item.setAvailableWidth(bottomLimit);					
				}					
				
				item.setAlignmentFlags(true);
				
				if(prev != null)
				{
					item.top = prev.getType() + item.gap;
					
					if(prev.inSameGroup(item))
					{
						prev.linkAfter(item);
					}
				}
				else
				{
					int margin = item.getMessageType() != 100 &&
							item.getMessageType() != 150 ? baseMargin : smallSpacing;
						
					item.top = margin + item.gap;
				}
				
				prev = item;								
			}
		}
	}
	
	private StyledTextPaint getLeftIcon(String id, int type)
	{		
		StyledTextPaint result = null;
		
		if(type == 4 || type == 6)
		{
			try
			{
				// participants cycle through the icon list; every 13th one uses the fallback
				int index = (chatManager.getContact().getMemberCount() > 0 ?
						chatManager.getContact().getMemberNames().indexOf(id) :
							chatManager.getParticipants().indexOf(chatManager.getParticipant(id))) % 13;
				
				if(index == 0 || index >= leftIcons.size())
					return fallbackIcon;

				result = (StyledTextPaint) leftIcons.elementAt(index - 1);
			}
			catch(Throwable t)
			{
				result = fallbackIcon;
			}			
		}
		else
		{
			result = fallbackIcon;
		}
		
		return result;
	}
	
	private StyledTextPaint getLeftIconFor(String id, ChatMessageItem item)
	{
		StyledTextPaint result = null;
		
		if(item.isPrivateChat())
			result = defaultIcon;
		else if(item.isReceiptSent())
			result = mSubjectPaint;
		else
			result = getLeftIcon(id, item.getMessageType());	
					
		return result;
	}
	
	private String formatHeader(ChatMessageItem item)
	{
		String name = null;
		
		int type = item.getMessageType();
		
		if(type == 0 ||
				type == 2)
		{
			name = chatManager.getContact().getDisplayText();
		}
		else if(type == 1 ||
				type == 3 ||
				type == 8 ||
				type == 9 ||
				type == 5 ||
				type == 7)
		{
			name = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
		}
		else
		{
			return null;
		}
		
		return "[" + timeFormat.format(item.messageTime) + "] " + name + ": ";
	}
	
	private StyledTextPaint getRightIcon(String id, int type)
	{
		StyledTextPaint result = null;
		
		if(type == 4 || type == 6)
		{
			try
			{
				int index = (chatManager.getContact().getMemberCount() > 0 ?
						chatManager.getContact().getMemberNames().indexOf(id) :
							chatManager.getParticipants().indexOf(chatManager.getParticipant(id))) % 13;
					
				if(index == 0 || index >= animatingItems.size())
					return fallbackAltIcon;
				
				result = (StyledTextPaint) animatingItems.elementAt(index - 1);
			}
			catch(Throwable t)
			{
				result = fallbackAltIcon;
			}
		}
		else
		{
			result = fallbackAltIcon;
		}
		
		return result;
	}
		
	private StyledTextPaint getRightIconFor(String id, ChatMessageItem item)
	{
		StyledTextPaint result = null;
		
		if(item.isPrivateChat())
			result = defaultIcon;
		else if(item.isReceiptSent())
			result = this.alertIcon;
		else
			result = getRightIcon(id, item.getMessageType());
		
		return result;
	}	
	
	private boolean handleClick()
	{
		try
		{
			synchronized(this)
			{
				Vector localCopy = getMessageList();
								
				if(selectedIndex >= 0 && selectedIndex < localCopy.size())
				{
					ContactBase entry = (ContactBase) localCopy.elementAt(selectedIndex);
					
					if(entry instanceof ChatMessageItem)
					{
						final ChatMessageItem item = (ChatMessageItem) localCopy.elementAt(selectedIndex);
	
						if(!item.isReceiptSent() && !item.isSending() || chatManager.isDetached())
						{
							BoxContainer.ContainerElement media = item.getFocusedItem();
								
							if(media == null)
							{
								if(item.hasSingleAttachment())
								{
									media = item.getAttachmentItem();
								}
								else if(item.hasAttachment())
								{
									media = item.getLinkItem();
								}
							}
																					
							if(media instanceof MessageContainer.ImageElement)
							{
								if(((MessageContainer.ImageElement) media).IsImageInLoadingErrorState())
								{
									((MessageContainer.ImageElement) media).RetryImageDownloading();
								}
								else
								{
									Vector images = new Vector();							
									
									ImageRenderingScreen.showItems(images, collectImageUrls(images, item));
								}
								
								return true;
							}
							
							if(media instanceof MessageContainer.URLLinkTextElement)					
							{
								String url = ((MessageContainer.URLLinkTextElement) media).GetURL();
									
								// the command follows the 32-character "trillian://slashcommand?command=" prefix
								if(url != null && url.startsWith("trillian://slashcommand?command=") && url.length() > 32)
								{							
									String command = StringUtils.decodeUrlPart(url.substring(32));
									
									if(MessageWindowsActivity.getInstance() != null &&
											MessageWindowsActivity.getInstance().messageWindow == chatManager)
									{									
										NewMessageBar.SendMessageHelper(command, chatManager, 0);
									}
								}
								else
								{
									StringUtils.openLink(url);
								}

								return true;
							}
							
							if(media instanceof MessageContainer.MediaServerObjectElement || item.hasAttachment())
							{													
								boolean isBusy = false;
								
								final MessageContainer.MediaServerObjectElement fileItem = item.getLinkItem();
								
								try
								{
									if(TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseDownload(item) &&
											!item.showsProgress() &&
											fileItem.state_ == 7 &&
											fileItem.GetObjectType() == 0)
									{
										try
										{
											item.setShowProgress(true);
										}
										catch(Throwable t)
										{
											
										}
									
										isBusy = true;
									}
								}
								catch(Throwable t)
								{
									
								}
							
								if(!isBusy)
								{
									if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12)
									{
										Activity activity = ActivityQueue.getInstance().getTopActivity();														
										
										if(TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseUpload(item))
										{																						
											final ArrayAdapter adapter =
												new ArrayAdapter<String>(activity,
											            android.R.layout.select_dialog_item,
											            new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.CANCEL_DOWNLOAD)});
											
											final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
											{
												
												@Override
												public void onClick(DialogInterface dialog, final int which)
												{
													BackgroundExecutor.post("JobThreads.ModalDialog_Stuff_Thread", new Runnable()
													{
														@Override
														public void run()
														{
															try
															{
																if(adapter != null &&
																		which == 0)
																{
																	TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseAndHavePausedUpload(item);
																}
															}
															catch(Throwable t)
															{
																
															}															
														}
													});
													
													dialog.dismiss();
												}
											};
											
											ActivityQueue.DialogFactory factory = new ActivityQueue.DialogFactory()
											{
												@Override
												public Dialog createDialog(int requestCode, Activity hostActivity, ActivityQueue.DismissListenerHolder listenerHolder)
												{											
													return DialogUtils.createListDialog(hostActivity, null, adapter, listener, null, null, null, null, null, null);
												}
											};
	
											ActivityQueue.getInstance().requestDialog(CHAT_HEIGHT_TYPE, factory, null);														
											
											isBusy = true;
										}
										else if(TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseDownload(item))
										{
											final ArrayAdapter adapter =
												new ArrayAdapter<String>(activity,
											            android.R.layout.select_dialog_item,
											            new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.DOWNLOAD)});
											
											final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, final int which)
												{									
													BackgroundExecutor.post("JobThreads.ModalDialog_Stuff_Thread", new Runnable()
													{													
														@Override
														public void run()
														{	
															try
															{
																if(adapter != null &&
																		which == 0)
																{																									
																	TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseAndHavePausedDownload(item);
																}
															}
															catch(Throwable t)
															{
																
															}
														}
													});
													
													dialog.dismiss();
												}
											};
											
											ActivityQueue.DialogFactory factory = new ActivityQueue.DialogFactory()
											{
												@Override
												public Dialog createDialog(int requestCode, Activity hostActivity, ActivityQueue.DismissListenerHolder listenerHolder)
												{											
													return DialogUtils.createListDialog(hostActivity, null, adapter, listener, null, null, null, null, null, null);
												}
											};
														
											ActivityQueue.getInstance().requestDialog(CHAT_HEIGHT_TYPE, factory, null);																				
											
											isBusy = true;
										}
									}
									else
									{																			
										if(TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseAndHavePausedDownload(item) ||
												TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseAndHavePausedUpload(item))
										{
											isBusy = true;
										}
									}
								}
								
								int mediaType = fileItem.GetObjectType();
																														
								if(!isBusy)
								{										
									if(mediaType == 6 || mediaType == 4 || mediaType == 5)
									{	
										StringUtils.openLink(fileItem.GetInitialMediaUrl());
										
										return true;
									}
									
									if(fileItem.HasDownloadedFileObject(true))							
									{
										fileItem.PerformNextPreparationAction(true);							
										fileItem.SetFileDescriptionUI();
								
										if(!fileItem.IsObjectInLoadingErrorState() &&
												!fileItem.IsInImageRenderingErrorState())
										{
											if(fileItem.GetObjectType() == 1)
											{
												String path = fileItem.GetFileFullPath();
														
												StringUtils.openMedia((Activity) messagesView.getContext(), path);															
											}
											else if(fileItem.GetObjectType() == 2)
											{																								
												fileItem.PlayStopPauseAudioObjectAction();
												
												if(item.getMessageType() == 4 ||
														item.getMessageType() == 0)
												{
													setBatchMode(true);										
												}
											}
											else
											{
												String path = fileItem.GetFileFullPath();
												
												if(fileItem.GetObjectType() != 0 &&
														fileItem.GetObjectType() != 7)
												{
													StringUtils.openMedia((Activity) messagesView.getContext(), path);
												}
												else if(fileItem.isBuffered())
												{
													StringUtils.openMedia((Activity) messagesView.getContext(), path);
												}
												else
												{
													Vector images = new Vector();
													
													ImageRenderingScreen.showItems(images, collectImageUrls(images, item));
												}
											}
										}
									}
									else if(fileItem.HasDownloadedFileObject(false))
									{
										fileItem.PerformNextPreparationAction(true);
										fileItem.SetFileDescriptionUI();
									}
									else
									{
										anchorBubble = item;
										
										fileItem.PerformNextPreparationAction(true);
									}
								}
								
								return true;
							}
						}											
						else
						{
							Activity activity = ActivityQueue.getInstance().getTopActivity();
							
							Runnable runnable = new Runnable()
							{
								@Override
								public void run()
								{
									item.setRead(false);
									item.setSending(false);
									
									setMessageStatus(item.id, 8);
									
									if(item.hasSingleAttachment())
									{
										String text = item.getAttachmentItem().GetOrigUrl();
										
										NewMessageBar.SendMessageHelper(text, chatManager, true, item.id, item.isMarked() ? 1 : 0);
										
										return;
									}
									
									if(item.hasAttachment())
									{
										String text = item.getLinkItem().GetFileDisplayName();									
																						
										if(item.getLinkItem().GetObjectType() == 0)
										{
											NewMessageBar.SendMessageHelper(text, chatManager, true, item.id, item.isMarked() ? 1 : 0);
											
											return;
										}
										
										String content = item.getLinkItem().GetInitialMediaUrl();
										String mimeType = item.getLinkItem().GetMimeType();

										NewMessageBar.SendMediaObjectToOctopus(text, content, mimeType, chatManager, item.id, true, item.isMarked() ? 1 : 0);

										return;
									}
																			
									MessageContainer.MessageData h = item.getChunk(true);
																			
									TrillianAPI.GetInstance().SendMessage(
											chatManager.getWindowId(),
											item.id,
											h.data,
											h.length,
											item.isMarked() ? 1 : 0);
								}
							};			
							
							if(item.isReceiptSent())
							{
								final ArrayAdapter adapter =
										new ArrayAdapter<String>(activity,
									            android.R.layout.select_dialog_item,
									            new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.RESEND)});
								
								final DialogInterface.OnClickListener listener = new ModalClickListener(this, activity, runnable);

								ActivityQueue.getInstance().requestDialog(CHAT_HEIGHT_TYPE, new ActivityQueue.DialogFactory()
								{
													
									@Override
									public Dialog createDialog(int requestCode, Activity hostActivity, ActivityQueue.DismissListenerHolder listenerHolder)
									{			
										return DialogUtils.createListDialog(hostActivity, null, adapter, listener, null, null, null, null, null, null);
									}
								}, null);																											
							}
							else
							{
								item.setSending(false);									
								
								runnable.run();
							}															
						}													
					}
				}
			}
		}
		catch(Exception e)
		{
			LogFile.GetInstance().Write("MessagesViewStuff.ClickAction Exception: " + e.toString());			
		}		
		
		return false;
	}
	
	private boolean handleDoubleClick()
	{
		try
		{
			synchronized(this)
			{
				Vector localCopy = getMessageList();
				
				if(selectedIndex >= 0 && selectedIndex < localCopy.size())
				{
					ContactBase entry = (ContactBase) localCopy.elementAt(selectedIndex);
					
					if(entry instanceof ChatMessageItem)
					{
						final ChatMessageItem item = (ChatMessageItem) localCopy.elementAt(selectedIndex);

						BoxContainer.ContainerElement media = item.getFocusedItem();
							
						if(media == null)
						{
							if(item.hasSingleAttachment())
							{
								media = item.getAttachmentItem();
							}
							else if(item.hasAttachment())
							{
								media = item.getLinkItem();
							}
						}
													
						if(media instanceof MessageContainer.ImageElement)
						{
							if(((MessageContainer.ImageElement) media).IsImageInLoadingErrorState())
							{
								((MessageContainer.ImageElement) media).RetryImageDownloading();
							}
							else
							{
								String path = ((MessageContainer.ImageElement) media).GetFileFullPathWorldReadable();

								StringUtils.openMedia((Activity) messagesView.getContext(), path);
								
								ImageRenderingScreen.showPath(path);
							}
							
							return true;
						}
						
						if(media instanceof MessageContainer.URLLinkTextElement)					
						{							
							StringUtils.openLink(((MessageContainer.URLLinkTextElement) media).GetURL());
							
							return true;
						}
						
						if(media instanceof MessageContainer.MediaServerObjectElement || item.hasAttachment())
						{
							final MessageContainer.MediaServerObjectElement fileItem = item.getLinkItem();
							
							final int mediaType = fileItem.GetObjectType();
							
							if(!TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseAndHavePausedDownload(item) &&
									!TrillianAPI.GetInstance().GetMediaServerDownloader().CanPauseAndHavePausedUpload(item))
							{	
								if(mediaType == 6 || mediaType == 4 || mediaType == 5)
								{									
									StringUtils.openLink(fileItem.GetInitialMediaUrl());
									
									return true;
								}
								
								if(fileItem.HasDownloadedFileObject(true))							
								{
									fileItem.PerformNextPreparationAction(true);							
									fileItem.SetFileDescriptionUI();
									
									if(fileItem.GetObjectType() == 1)
									{
										String path = fileItem.GetFileFullPath();
													
										StringUtils.openMedia((Activity) messagesView.getContext(), path);																														
									}
									else if(fileItem.GetObjectType() == 2)
									{
										String path = fileItem.GetFileFullPath();
										
										StringUtils.openMedia((Activity) messagesView.getContext(), path);																	
									}
									else
									{
										String path = fileItem.GetFileFullPath();
										
										StringUtils.openMedia((Activity) messagesView.getContext(), path);																		
									}																			
								}
								else if(fileItem.HasDownloadedFileObject(false))
								{
									fileItem.PerformNextPreparationAction(true);
									fileItem.SetFileDescriptionUI();
								}
								else
								{
									anchorBubble = item;
									
									fileItem.PerformNextPreparationAction(true);
								}
							}
							
							return true;
						}							
					}
				}
			}
		}
		catch(Exception e)
		{
			LogFile.GetInstance().Write("MessagesViewStuff.DoubleClickAction Exception: " + e.toString());			
		}
		
		return false;
	}
    private int bubbleStyle;
    private boolean autoScrollEnabled = true;
    private int contentHeight;
    private static boolean pendingRefresh;

    /**
     * Builds every text paint from the dark or light resource set, chosen by the current theme.
     * The five per-colour lists must already exist, because both branches clear them. In the dark
     * branch they stay empty, so any code that indexes into them has to handle a size of zero.
     * Shadow radius and offsets come from string resources through Float.parseFloat. A non-numeric
     * value throws NumberFormatException and stops the rebuild partway, leaving some paints from
     * the old theme.
     */
    private void initPaints() {
        Resources resources = TrillianApplication.getInstance().getResources();
        if (ThemeResources2.getInstance().isDarkTheme()) {
            this.bodyStyle = new StyledTextPaint(resources.getDimension(DimenIds.bodyStyleTextSizeDark), resources.getColor(ColorIds.bodyStyleColorDark), resources.getString(ResourceIds4.bodyStyleFontDark));
            this.bodyStyle.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.bodyStyleShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.bodyStyleShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.bodyStyleShadowDyDark)), resources.getColor(ColorIds.bodyStyleShadowColorDark));
            this.dividerPaint = new StyledTextPaint(resources.getDimension(DimenIds.dividerPaintTextSizeDark), resources.getColor(ColorIds.dividerPaintColorDark), resources.getString(ResourceIds4.dividerPaintFontDark));
            this.dividerPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dividerPaintShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.dividerPaintShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.dividerPaintShadowDyDark)), resources.getColor(ColorIds.dividerPaintShadowColorDark));
            this.incomingBackground = new StyledTextPaint(resources.getDimension(DimenIds.incomingBackgroundTextSizeDark), resources.getColor(ColorIds.incomingBackgroundColorDark), resources.getString(ResourceIds4.incomingBackgroundFontDark));
            this.incomingBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowDyDark)), resources.getColor(ColorIds.incomingBackgroundShadowColorDark));
            // In the dark theme incomingPaint and incomingBackground are the same object, so a
            // change made through one shows in the other. The light branch gives each its own
            // instance.
            this.incomingPaint = this.incomingBackground;
            // Uses the incoming text size and font but is fixed to color -1, which as an ARGB int
            // is opaque white. It gets no shadow layer in either theme.
            this.defaultBackground = new StyledTextPaint(resources.getDimension(DimenIds.incomingBackgroundTextSizeDark), -1, resources.getString(ResourceIds4.incomingBackgroundFontDark));
            this.headerBackground = new StyledTextPaint(resources.getDimension(DimenIds.headerBackgroundTextSizeDark), resources.getColor(ColorIds.headerBackgroundColorDark), resources.getString(ResourceIds4.headerBackgroundFontDark));
            this.headerBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.headerBackgroundShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.headerBackgroundShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.headerBackgroundShadowDyDark)), resources.getColor(ColorIds.headerBackgroundShadowColorDark));
            this.groupBackground = new StyledTextPaint(resources.getDimension(DimenIds.groupBackgroundTextSizeDark), resources.getColor(ColorIds.groupBackgroundColorDark), resources.getString(ResourceIds4.groupBackgroundFontDark));
            this.groupBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.groupBackgroundShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.groupBackgroundShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.groupBackgroundShadowDyDark)), resources.getColor(ColorIds.groupBackgroundShadowColorDark));
            this.mErrorPaint = new StyledTextPaint(resources.getDimension(DimenIds.errorPaintTextSizeDark), resources.getColor(ColorIds.errorPaintColorDark), resources.getString(ResourceIds4.errorPaintFontDark));
            this.mErrorPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.errorPaintShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.errorPaintShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.errorPaintShadowDyDark)), resources.getColor(ColorIds.errorPaintShadowColorDark));
            this.fallbackIcon = new StyledTextPaint(resources.getDimension(DimenIds.fallbackIconTextSizeDark), resources.getColor(ColorIds.fallbackIconColorDark), resources.getString(ResourceIds4.fallbackIconFontDark));
            this.fallbackIcon.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDyDark)), resources.getColor(ColorIds.fallbackIconShadowColorDark));
            this.mSubjectPaint = new StyledTextPaint(resources.getDimension(DimenIds.subjectPaintTextSizeDark), resources.getColor(ColorIds.subjectPaintColorDark), resources.getString(ResourceIds4.subjectPaintFontDark));
            this.mSubjectPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.subjectPaintShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.subjectPaintShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.subjectPaintShadowDyDark)), resources.getColor(ColorIds.subjectPaintShadowColorDark));
            this.fallbackAltIcon = new StyledTextPaint(resources.getDimension(DimenIds.fallbackAltIconTextSizeDark), resources.getColor(ColorIds.fallbackAltIconColorDark), resources.getString(ResourceIds4.fallbackAltIconFontDark));
            this.fallbackAltIcon.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowDyDark)), resources.getColor(ColorIds.fallbackAltIconShadowColorDark));
            this.alertIcon = new StyledTextPaint(resources.getDimension(DimenIds.alertIconTextSizeDark), resources.getColor(ColorIds.alertIconColorDark), resources.getString(ResourceIds4.alertIconFontDark));
            this.alertIcon.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.alertIconShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.alertIconShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.alertIconShadowDyDark)), resources.getColor(ColorIds.alertIconShadowColorDark));
            this.dateStyle = new StyledTextPaint(resources.getDimension(DimenIds.dateStyleTextSizeDark), resources.getColor(ColorIds.dateStyleColorDark), resources.getString(ResourceIds4.dateStyleFontDark));
            this.dateStyle.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowDyDark)), resources.getColor(ColorIds.dateStyleShadowColorDark));
            this.deliveredBackground = new StyledTextPaint(resources.getDimension(DimenIds.deliveredBackgroundTextSizeDark), resources.getColor(ColorIds.deliveredBackgroundColorDark), resources.getString(ResourceIds4.deliveredBackgroundFontDark));
            this.deliveredBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.deliveredBackgroundShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.deliveredBackgroundShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.deliveredBackgroundShadowDyDark)), resources.getColor(ColorIds.deliveredBackgroundShadowColorDark));
            this.mWarningPaint = new StyledTextPaint(resources.getDimension(DimenIds.warningPaintTextSizeDark), resources.getColor(ColorIds.warningPaintColorDark), resources.getString(ResourceIds4.warningPaintFontDark));
            this.mWarningPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.warningPaintShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.warningPaintShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.warningPaintShadowDyDark)), resources.getColor(ColorIds.warningPaintShadowColorDark));
            this.mNamePaint = new StyledTextPaint(resources.getDimension(DimenIds.namePaintTextSizeDark), resources.getColor(ColorIds.namePaintColorDark), resources.getString(ResourceIds4.namePaintFontDark));
            this.mNamePaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.namePaintShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.namePaintShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.namePaintShadowDyDark)), resources.getColor(ColorIds.namePaintShadowColorDark));
            this.fontNormal = new StyledTextPaint(resources.getDimension(DimenIds.fontNormalTextSizeDark), resources.getColor(ColorIds.fontNormalColorDark), resources.getString(ResourceIds4.fontNormalFontDark));
            this.fontNormal.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fontNormalShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.fontNormalShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.fontNormalShadowDyDark)), resources.getColor(ColorIds.fontNormalShadowColorDark));
            this.dividerSkin = new StyledTextPaint(resources.getDimension(DimenIds.dividerSkinTextSizeDark), resources.getColor(ColorIds.dividerSkinColorDark), resources.getString(ResourceIds4.dividerSkinFontDark));
            this.dividerSkin.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dividerSkinShadowRadiusDark)), Float.parseFloat(resources.getString(ResourceIds4.dividerSkinShadowDxDark)), Float.parseFloat(resources.getString(ResourceIds4.dividerSkinShadowDyDark)), resources.getColor(ColorIds.dividerSkinShadowColorDark));
            // The dark theme clears the per-colour paint lists without refilling them.
            this.mSelectedBubbles.clear();
            this.leftIcons.clear();
            this.animatingItems.clear();
            this.visibleItems.clear();
            this.pendingItems.clear();
        } else {
            this.bodyStyle = new StyledTextPaint(resources.getDimension(DimenIds.bodyStyleTextSizeLight), resources.getColor(ColorIds.bodyStyleColorLight), resources.getString(ResourceIds4.bodyStyleFontLight));
            this.bodyStyle.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.bodyStyleShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.bodyStyleShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.bodyStyleShadowDyLight)), resources.getColor(ColorIds.bodyStyleShadowColorLight));
            this.dividerPaint = new StyledTextPaint(resources.getDimension(DimenIds.dividerPaintTextSizeLight), resources.getColor(ColorIds.dividerPaintColorLight), resources.getString(ResourceIds4.dividerPaintFontLight));
            this.dividerPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dividerPaintShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.dividerPaintShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.dividerPaintShadowDyLight)), resources.getColor(ColorIds.dividerPaintShadowColorLight));
            this.incomingBackground = new StyledTextPaint(resources.getDimension(DimenIds.incomingBackgroundTextSizeLight), resources.getColor(ColorIds.incomingBackgroundColorLight), resources.getString(ResourceIds4.incomingBackgroundFontLight));
            this.incomingBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowDyLight)), resources.getColor(ColorIds.incomingBackgroundShadowColorLight));
            this.incomingPaint = new StyledTextPaint(resources.getDimension(DimenIds.incomingPaintTextSizeLight), resources.getColor(ColorIds.incomingPaintColorLight), resources.getString(ResourceIds4.incomingPaintFontLight));
            this.incomingPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.incomingPaintShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.incomingPaintShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.incomingPaintShadowDyLight)), resources.getColor(ColorIds.incomingPaintShadowColorLight));
            this.defaultBackground = new StyledTextPaint(resources.getDimension(DimenIds.incomingBackgroundTextSizeLight), -1, resources.getString(ResourceIds4.incomingBackgroundFontLight));
            this.headerBackground = new StyledTextPaint(resources.getDimension(DimenIds.headerBackgroundTextSizeLight), resources.getColor(ColorIds.headerBackgroundColorLight), resources.getString(ResourceIds4.headerBackgroundFontLight));
            this.headerBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.headerBackgroundShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.headerBackgroundShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.headerBackgroundShadowDyLight)), resources.getColor(ColorIds.headerBackgroundShadowColorLight));
            this.groupBackground = new StyledTextPaint(resources.getDimension(DimenIds.groupBackgroundTextSizeLight), resources.getColor(ColorIds.groupBackgroundColorLight), resources.getString(ResourceIds4.groupBackgroundFontLight));
            this.groupBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.groupBackgroundShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.groupBackgroundShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.groupBackgroundShadowDyLight)), resources.getColor(ColorIds.groupBackgroundShadowColorLight));
            this.mErrorPaint = new StyledTextPaint(resources.getDimension(DimenIds.errorPaintTextSizeLight), resources.getColor(ColorIds.errorPaintColorLight), resources.getString(ResourceIds4.errorPaintFontLight));
            this.mErrorPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.errorPaintShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.errorPaintShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.errorPaintShadowDyLight)), resources.getColor(ColorIds.errorPaintShadowColorLight));
            this.fallbackIcon = new StyledTextPaint(resources.getDimension(DimenIds.fallbackIconTextSizeLight), resources.getColor(ColorIds.fallbackIconColorLight), resources.getString(ResourceIds4.fallbackIconFontLight));
            this.fallbackIcon.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDyLight)), resources.getColor(ColorIds.fallbackIconShadowColorLight));
            this.mSubjectPaint = new StyledTextPaint(resources.getDimension(DimenIds.subjectPaintTextSizeLight), resources.getColor(ColorIds.subjectPaintColorLight), resources.getString(ResourceIds4.subjectPaintFontLight));
            this.mSubjectPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.subjectPaintShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.subjectPaintShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.subjectPaintShadowDyLight)), resources.getColor(ColorIds.subjectPaintShadowColorLight));
            this.fallbackAltIcon = new StyledTextPaint(resources.getDimension(DimenIds.fallbackAltIconTextSizeLight), resources.getColor(ColorIds.fallbackAltIconColorLight), resources.getString(ResourceIds4.fallbackAltIconFontLight));
            this.fallbackAltIcon.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowDyLight)), resources.getColor(ColorIds.fallbackAltIconShadowColorLight));
            this.alertIcon = new StyledTextPaint(resources.getDimension(DimenIds.alertIconTextSizeLight), resources.getColor(ColorIds.alertIconColorLight), resources.getString(ResourceIds4.alertIconFontLight));
            this.alertIcon.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.alertIconShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.alertIconShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.alertIconShadowDyLight)), resources.getColor(ColorIds.alertIconShadowColorLight));
            this.dateStyle = new StyledTextPaint(resources.getDimension(DimenIds.dateStyleTextSizeLight), resources.getColor(ColorIds.dateStyleColorLight), resources.getString(ResourceIds4.dateStyleFontLight));
            this.dateStyle.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowDyLight)), resources.getColor(ColorIds.dateStyleShadowColorLight));
            this.deliveredBackground = new StyledTextPaint(resources.getDimension(DimenIds.deliveredBackgroundTextSizeLight), resources.getColor(ColorIds.deliveredBackgroundColorLight), resources.getString(ResourceIds4.deliveredBackgroundFontLight));
            this.deliveredBackground.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.deliveredBackgroundShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.deliveredBackgroundShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.deliveredBackgroundShadowDyLight)), resources.getColor(ColorIds.deliveredBackgroundShadowColorLight));
            this.mWarningPaint = new StyledTextPaint(resources.getDimension(DimenIds.warningPaintTextSizeLight), resources.getColor(ColorIds.warningPaintColorLight), resources.getString(ResourceIds4.warningPaintFontLight));
            this.mWarningPaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.warningPaintShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.warningPaintShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.warningPaintShadowDyLight)), resources.getColor(ColorIds.warningPaintShadowColorLight));
            this.mNamePaint = new StyledTextPaint(resources.getDimension(DimenIds.namePaintTextSizeLight), resources.getColor(ColorIds.namePaintColorLight), resources.getString(ResourceIds4.namePaintFontLight));
            this.mNamePaint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.namePaintShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.namePaintShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.namePaintShadowDyLight)), resources.getColor(ColorIds.namePaintShadowColorLight));
            this.fontNormal = new StyledTextPaint(resources.getDimension(DimenIds.fontNormalTextSizeLight), resources.getColor(ColorIds.fontNormalColorLight), resources.getString(ResourceIds4.fontNormalFontLight));
            this.fontNormal.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fontNormalShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.fontNormalShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.fontNormalShadowDyLight)), resources.getColor(ColorIds.fontNormalShadowColorLight));
            this.dividerSkin = new StyledTextPaint(resources.getDimension(DimenIds.dividerSkinTextSizeLight), resources.getColor(ColorIds.dividerSkinColorLight), resources.getString(ResourceIds4.dividerSkinFontLight));
            this.dividerSkin.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dividerSkinShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.dividerSkinShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.dividerSkinShadowDyLight)), resources.getColor(ColorIds.dividerSkinShadowColorLight));
            // Clearing before each fill keeps repeated calls from appending a second set of
            // paints.
            this.mSelectedBubbles.clear();

            int index;
            // Builds one paint per darkPalette entry, using the incoming background size, font and
            // shadow. Both palettes hold 12 colors, so all five lists end up with 12 paints each
            // and line up by index.
            for(index = 0; index < darkPalette.length; ++index) {
                StyledTextPaint paint = new StyledTextPaint(resources.getDimension(DimenIds.incomingBackgroundTextSizeLight), darkPalette[index], resources.getString(ResourceIds4.incomingBackgroundFontLight));
                paint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.incomingBackgroundShadowDyLight)), resources.getColor(ColorIds.incomingBackgroundShadowColorLight));
                this.mSelectedBubbles.add(paint);
            }

            this.leftIcons.clear();

            for(index = 0; index < bubbleColors.length; ++index) {
                StyledTextPaint paint = new StyledTextPaint(resources.getDimension(DimenIds.fallbackIconTextSizeLight), bubbleColors[index], resources.getString(ResourceIds4.fallbackIconFontLight));
                paint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDyLight)), resources.getColor(ColorIds.fallbackIconShadowColorLight));
                this.leftIcons.add(paint);
            }

            this.animatingItems.clear();

            for(index = 0; index < bubbleColors.length; ++index) {
                StyledTextPaint paint = new StyledTextPaint(resources.getDimension(DimenIds.fallbackAltIconTextSizeLight), bubbleColors[index], resources.getString(ResourceIds4.fallbackAltIconFontLight));
                paint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackAltIconShadowDyLight)), resources.getColor(ColorIds.fallbackAltIconShadowColorLight));
                this.animatingItems.add(paint);
            }

            this.visibleItems.clear();

            for(index = 0; index < bubbleColors.length; ++index) {
                StyledTextPaint paint = new StyledTextPaint(resources.getDimension(DimenIds.dateStyleTextSizeLight), bubbleColors[index], resources.getString(ResourceIds4.dateStyleFontLight));
                paint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.dateStyleShadowDyLight)), resources.getColor(ColorIds.dateStyleShadowColorLight));
                this.visibleItems.add(paint);
            }

            this.pendingItems.clear();

            for(index = 0; index < bubbleColors.length; ++index) {
                // This list takes its text size from headerBackground but its font and shadow from
                // fallbackIcon.
                StyledTextPaint paint = new StyledTextPaint(resources.getDimension(DimenIds.headerBackgroundTextSizeLight), bubbleColors[index], resources.getString(ResourceIds4.fallbackIconFontLight));
                paint.setShadowLayer(Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowRadiusLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDxLight)), Float.parseFloat(resources.getString(ResourceIds4.fallbackIconShadowDyLight)), resources.getColor(ColorIds.fallbackIconShadowColorLight));
                this.pendingItems.add(paint);
            }
        }

        // Built the same way in both themes, after the branch, so it does not depend on the theme.
        this.defaultIcon = new StyledTextPaint(resources.getDimension(DimenIds.defaultIconTextSize), resources.getColor(ColorIds.defaultIconColor), resources.getString(ResourceIds4.defaultIconFont));
        this.bubbleWidth = resources.getColor(ColorIds.bubbleWidthColor);
        Rect shortGlyphBounds = new Rect();
        Rect descenderGlyphBounds = new Rect();
        // "a" has no descender and "y" has one, so the difference in their bound heights is the
        // descender depth of fontNormal. This has to run after the theme branch, which is where
        // fontNormal is assigned.
        this.fontNormal.getTextBounds("a", 0, 1, shortGlyphBounds);
        this.fontNormal.getTextBounds("y", 0, 1, descenderGlyphBounds);
        // avatarHeight2 is static, so the reduction applies to every instance. Each call starts
        // again from avatarWidth2, so repeated calls do not compound. For example, bounds 10 px
        // high for "a" and 13 px for "y" take it from 15 to 12.
        avatarHeight2 = avatarWidth2 - (descenderGlyphBounds.bottom - descenderGlyphBounds.top - (shortGlyphBounds.bottom - shortGlyphBounds.top));
        // This must follow the theme branch so that ChatMessageItem measures against the
        // incomingBackground just built, not the one from the previous theme.
        ChatMessageItem.updateMaxWidth(this.incomingBackground);
    }

    // Recomputes the usable bubble width from the message list; returns true when it changed.
    private boolean updateMeasuredWidth(int fallbackWidth) {
        // Any Throwable in here is swallowed and reported as false, even if bottomLimit was
        // already overwritten before the failure.
        try {
            int previousLimit = this.bottomLimit;
            MessageWindowActivity activity = MessageWindowsActivity.getCurrentWindow();
            // With no current window, or with the list hidden, the stored limit is kept and no
            // change is reported.
            if(activity == null || activity.messagesView.isHidden()) {
                return false;
            }

            // A measured width of 100 px or less is treated as not yet laid out. Otherwise the
            // limit is the list width minus padding on both sides. For example, a width of 720
            // with bubblePadding 16 gives 720 - 2 × 16 = 688.
            if(activity.messagesView.getMeasuredWidth() > 100) {
                this.bottomLimit = activity.messagesView.getMeasuredWidth() - ChatMessageItem.bubblePaddingSide * 2;
                // False records that a real measurement was taken. Only the true case lets the
                // fallback below apply.
                this.widthUnmeasured = false;
            } else {
                this.widthUnmeasured = true;
            }

            // The fallback is used only while no positive limit exists, so an earlier measured
            // limit survives a later small measurement. The cast truncates, so a fallbackWidth of
            // 601 gives 480.
            if(this.widthUnmeasured && this.bottomLimit <= 0) {
                this.bottomLimit = (int)((double)fallbackWidth * 0.8D);
            }

            // Returns true only when the limit actually moved, so callers can skip relayout
            // otherwise.
            if(previousLimit != this.bottomLimit) {
                return true;
            }
        } catch (Throwable ignored) {
            ;
        }

        return false;
    }

    /**
     * Applies a new timestamp and text to the message with the given id. Nothing happens when no
     * item has that id.
     */
    private void updateMessageStatus(long messageId, long timestamp, String text) {
        ChatMessageItem item = findItemById(messageId);
        if(item != null) {
            // Drops the item's pending entry before any of its fields change.
            removePendingEntry(item);
            item.setLastReceived(timestamp);
            // Text is rewritten only when it differs, so an unchanged message keeps its current
            // displayed text.
            if(!StringUtils.stringsEqual(item.getText(), text)) {
                item.setText(text);
            }

            // The item is laid out again, and layout is then requested so the view reflects
            // the change.
            relayoutItem(item);
            this.requestLayoutSafely();

            // Each element is taken as a ChatMessageItem, so any other element type throws
            // ClassCastException here. Every entry with the same id is updated and notified, so
            // duplicates each raise their own notification.
            for(ChatMessageItem message : this.chatManager.getMessages()) {
                if(message.id == messageId && !StringUtils.stringsEqual(message.getText(), text)) {
                    message.setText(text);
                    // Passes the current session readiness and the message's failed state along
                    // with its raw text.
                    MessageWindows.getInstance().notifyUnreadChanged(null, message, this.chatManager, message.getSender(), TrillianAPI.GetInstance().IsSessionReady(), false, false, message.isReceiptSent(), true);
                    TrillianApplication.getInstance().onMessageUpdated();
                }
            }
        }

    }

    /**
     * Reads a static flag, so the answer is the same for every instance.
     */
    public static boolean isEnabled() {
        return pendingRefresh;
    }
    private static int[] colorPalette = {-6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050, -6580560, -5204578,
            -5199723, -6967128, -5728848};
    private StyledTextPaint doodleBackground;
    private int bubblePaddingLeft;
    private int bubblePaddingTop;
    private int bubblePaddingRight;
    private int bubblePaddingBottom;
    private int textPaddingLeft;
    private int textPaddingTop;
    private int textPaddingRight;
    private int textPaddingBottom;
    private Vector queuedItems;
    private boolean isLandscape;

    /**
     * At most one entry per message: an existing entry is returned as is, and its text is not
     * replaced.
     */
    private PendingEdit addPendingEntry(ChatMessageItem messageItem, String text) {
        PendingEdit memory = findPendingEntry(messageItem);
        if (memory != null) {
            return memory;
        }
        try {
            memory = new PendingEdit();
            memory.message = messageItem;
            memory.text = text;
            changedItems.add(memory);
            return memory;
        } catch (Throwable ex) {
            return memory;
        }
    }

    /**
     * True when index lies between activeIndex and selectedIndex inclusive, in either order.
     * Example: active 5, selected 2 matches 2..5. False while activeIndex is negative.
     */
    private final boolean isInHighlightRange(int index) {
        int active = activeIndex;
        if (active < 0) return false;
        int selected = selectedIndex;
        return active <= selected && active <= index && index <= selected || active >= selected && active >= index && index >= selected;
    }

    /**
     * Converts a view coordinate by removing the drag offset and adding the negated correction. A
     * short list therefore gets +300 in the example at getScrollCorrection.
     */
    private int toScrollPosition(int position) {
        int correction = -getScrollCorrection(getMessageList());
        if (correction == 0) correction = 0;
        return position - dragOffset + correction;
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

    private static boolean shareMessage(ChatMessageItem messageItem, boolean start) {
        boolean shared = false;
        if (messageItem == null) {
            return false;
        }
        try {
            if (messageItem.hasSingleAttachment()) {
                Vector paths = new Vector();
                Vector urls = new Vector();
                paths.add(messageItem.getAttachmentItem().GetFileFullPath() != null ? messageItem.getAttachmentItem().GetFileFullPath() : "");
                String url = messageItem.getAttachmentItem().IsURLRemoteImage() && messageItem.getAttachmentItem().GetOrigUrl() != null ? messageItem.getAttachmentItem().GetOrigUrl() : "";
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    urls.add(url);
                }
                if (((String) paths.firstElement()).equals("") && ((String) urls.firstElement()).equals("")) {
                    return false;
                }
                if (start) ShareActivity.startForward(paths, urls);
                return true;

            } else if (messageItem.hasAttachment()) {
                Vector paths = new Vector();
                Vector urls = new Vector();
                paths.add(messageItem.getLinkItem().GetFileFullPath() != null ? messageItem.getLinkItem().GetFileFullPath() : "");
                String url = messageItem.getLinkItem().GetInitialMediaUrl() != null ? messageItem.getLinkItem().GetInitialMediaUrl() : "";
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    urls.add(url);
                }
                if (((String) paths.firstElement()).equals("") && ((String) urls.firstElement()).equals("")) {
                    return false;
                }
                if (start) {
                    ShareActivity.startForward(paths, urls);
                }
                return true;
            } else {
                String text = messageItem.getText();
                if (!TextUtils.isEmpty(text)) {
                    if (start) ShareActivity.shareText(text);
                    return true;
                }
            }
            shared = false;
        } catch (Throwable ex) {
        }
        return shared;
    }

    /**
     * Lays out item index again and shifts every later item by the change. The next item should sit
     * at item index's getType() plus its own flags. Example: item index at 100, next flags 10, next
     * type 120 gives a shift of -10. Then consecutive members of index's group are linked. Always
     * returns index; a null list returns 0.
     */
    private int relayoutFrom(int index, Vector list) {
        int shift = 0;
        if (list == null) {
            return 0;
        }
        synchronized (list) {
            if (index >= 0 && index < list.size()) {
                ChatMessageItem messageItem = (ChatMessageItem) list.elementAt(index);
                int next = index + 1;
                ContactBase nextItem;
                if (next < list.size()) {
                    nextItem = (ChatMessageItem) list.elementAt(next);
                } else {
                    nextItem = null;
                }
                messageItem.refreshLayout();
                if (nextItem != null) {
                    shift = messageItem.getType() + nextItem.gap - nextItem.top;
                }
                if (shift != 0) {
                    int count = list.size();
                    for (; next < count; ++next) {
                        ((ChatMessageItem) list.elementAt(next)).top += shift;
                    }
                }
                // walk back to the start of the group this message belongs to
                int member;
                for (member = index; member >= 0 && messageItem.inSameGroup((ChatMessageItem) list.elementAt(member)); --member) {
                }
                // The walk ends one before the group start, or at -1; this steps onto the first
                // member.
                ++member;
                ChatMessageItem previous = (ChatMessageItem) list.elementAt(member);
                int size = list.size();
                while (member < size) {
                    ChatMessageItem current = (ChatMessageItem) list.elementAt(member);
                    if (!current.inSameGroup(previous)) {
                        break;
                    }
                    // A member with lastReceived set is reset along with the next item, and the
                    // whole list is laid out again.
                    if (current.lastReceived > 0L) {
                        current.unlink();
                        current.setSortTime(current.lastSent);
                        current.refreshLayout();
                        if (++member < size) {
                            ((ChatMessageItem) list.elementAt(member)).unlink();
                            ((ChatMessageItem) list.elementAt(member)).setSortTime(((ChatMessageItem) list.elementAt(member)).lastSent);
                            ((ChatMessageItem) list.elementAt(member)).refreshLayout();
                        }
                        layoutItems(list);
                        return index;
                    }
                    previous.linkAfter(current);
                    ++member;
                    previous = current;
                }
                return index;
            }
            return index;
        }
    }

    /**
     * Nonzero only when not dragging, the list is not empty, the bottom of the last item plus its
     * trailing margin lies above layoutTop, and scrollOffset equals layoutTop. Example: layoutTop
     * 800, last item at 500, margin 0 gives -300.
     */
    private int getScrollCorrection(Vector list) {
        if (list == items) {
            if (dragOffset != 0) return 0;
            if (items.isEmpty()) return 0;
            ContactBase contactBase = (ContactBase) items.lastElement();
            int lastBottom = contactBase.getType();
            int margin = items.lastElement() == firstItem ? smallSpacing : baseMargin;
            if (lastBottom + margin >= layoutTop) return 0;
            if (scrollOffset != layoutTop) return 0;
            return -(layoutTop - contactBase.getType() - (contactBase == firstItem ? smallSpacing : baseMargin));
        }
        // getBaseOffset always returns 0, so both branches give the same value.
        int baseOffset = getBaseOffset(list);
        if (dragOffset != 0) {
            return 0;
        }
        if (list.isEmpty()) {
            return 0;
        }
        ContactBase messageItem = (ContactBase) list.lastElement();
        int lastBottom = messageItem.getType();
        int margin = list.lastElement() == firstItem ? smallSpacing : baseMargin;
        if (lastBottom + margin >= layoutTop) return 0;
        if (scrollOffset != layoutTop)
            return 0;
        return -baseOffset - (layoutTop - messageItem.getType()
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
            ignoredMessage.unlink();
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
        Vector source = (Vector) getDataSource();
        if (source != null) return source;
        return items;
    }

    /**
     * Re-stamps the placeholder with the current time and refreshes its texts. If it is not the
     * last item, it is inserted with mode 2, which appends at the end without ordering or
     * duplicate checks. If it already is last, it is laid out again instead.
     */
    private void commitPendingMessage() {
        synchronized (items) {
            ignoredMessage.lastUpdate = System.currentTimeMillis();
            ignoredMessage.lastSent = ignoredMessage.lastUpdate;
            ignoredMessage.setSender(chatManager.getTypingSummary());
            ignoredMessage.updateTexts(getLeftIconFor(ignoredMessage.getSender(), ignoredMessage), getMessageBackground(ignoredMessage.getSender(), ignoredMessage), getFrameBackground(ignoredMessage.getSender(), ignoredMessage), getRightIconFor(ignoredMessage.getSender(), ignoredMessage), getStatusBackground(ignoredMessage.getSender(), ignoredMessage), dividerSkin.getColor());
            // Width available to the text is the view width minus baseMargin on both sides.
            ignoredMessage.setAvailableWidth(viewWidth - baseMargin * 2);
            ignoredMessage.setAvailableWidth(bottomLimit);
            boolean isLast = false;
            if (!items.isEmpty()) {
                if (items.lastElement() == ignoredMessage) {
                    isLast = true;
                }
            }
            if (!isLast) {
                insertMessage(ignoredMessage, false, 0L, 2);
            }
            ignoredMessage.unlink();
            removeTrailingItem();
            if (isLast) {
                relayoutItem(ignoredMessage);
            }
        }
    }

    private final int getBaseOffset(Vector list) {
        return 0;
    }

    /**
     * The restoring side must read the same keys into the same fields: firstIndex, hoverIndex and
     * bottomVisibleIndex, in that order. A null bundle is ignored.
     */
    private final void putScrollState(Bundle bundle) {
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

    private int toContentPosition(int position) {
        return position - baseMargin;
    }

    /**
     * Inserts an item in time order and positions it and every item after it. Returns the item id,
     * or -1 when the item is rejected: firstItem while offline, a duplicate, or a date separator
     * next to another one. Mode 2, and item type 8, append at the end. Mode 1 places the item after
     * strictly older items; any other value also places it after items with an equal time.
     * addDateSeparator asks for a date separator on a day change.
     */
    private int insertMessage(ChatMessageItem messageItem, boolean addDateSeparator, long timestamp, int mode) {
        try {
            if (messageItem == firstItem && !chatManager.getContact().isAvailable() && (!TrillianAPI.GetInstance().GetCurrentAstraAccount().isConnected() || !TrillianAPI.GetInstance().GetCurrentAstraAccount().isActive())) {
                return -1;
            }
        } catch (Throwable ex) {
        }
        boolean scrollAfterInsert;
        synchronized (items) {
            // Section A: calculate vertical position of message
            int top = messageItem.getMessageType() != 100 && messageItem.getMessageType() != 150 ? baseMargin : smallSpacing;
            int gap = defaultPadding;
            messageItem.setAvailableWidth(viewWidth - baseMargin * 2);
            messageItem.setRowWidth(viewWidth - baseMargin * 2);
            // Taking the placeholder out first keeps it from acting as an ordering anchor. It goes
            // back after the insert (hadPlaceholder below).
            boolean hadPlaceholder = removePendingMessage();
            int index = items.size();
            if (!items.isEmpty()) {
                ChatMessageItem anchor = (ChatMessageItem) items.lastElement();
                if (mode != 2 && messageItem.getMessageType() != 8) {
                    // find the message after which the new one is ordered
                    for (index = items.size() - 1; index >= 0; --index) {
                        if (mode == 1) {
                            // A lastUpdate of 100 or less is treated as no timestamp. Only when
                            // both items have one is lastUpdate compared; otherwise lastSeen
                            // decides. Items of type 8 never serve as the anchor. If no anchor is
                            // found, index ends at -1 and the item goes to index 0.
                            if (((ContactBase) items.elementAt(index)).lastUpdate > 100L && messageItem.lastUpdate > 100L) {
                                if (((ContactBase) items.elementAt(index)).lastUpdate < messageItem.lastUpdate && ((ChatMessageItem) items.elementAt(index)).getMessageType() != 8) {
                                    break;
                                }
                            } else if (((ContactBase) items.elementAt(index)).lastSeen < messageItem.lastSeen && ((ChatMessageItem) items.elementAt(index)).getMessageType() != 8) {
                                break;
                            }
                        } else if (((ContactBase) items.elementAt(index)).lastUpdate > 100L && messageItem.lastUpdate > 100L
                                ? ((ContactBase) items.elementAt(index)).lastUpdate <= messageItem.lastUpdate && ((ChatMessageItem) items.elementAt(index)).getMessageType() != 8
                                : ((ContactBase) items.elementAt(index)).lastSeen <= messageItem.lastSeen && ((ChatMessageItem) items.elementAt(index)).getMessageType() != 8) {
                            break;
                        }
                    }
                    // drop the message if it duplicates one already shown nearby
                    for (int i = Math.max(Math.min(index + 10, items.size() - 1), 0); i >= 0; --i) {
                        ChatMessageItem nearby = (ChatMessageItem) items.elementAt(i);
                        if (messageItem.lastUpdate == nearby.lastUpdate && StringUtils.stringEquals("ASTRA", chatManager.getContact().getGroup())
                                && (messageItem.getMessageType() == 6 && nearby.getMessageType() == 4
                                || messageItem.getMessageType() == 7 && nearby.getMessageType() == 5
                                || messageItem.getMessageType() == 7 && nearby.getMessageType() == 1)
                                || (Math.abs(messageItem.lastUpdate - nearby.lastUpdate) <= 60000L
                                && (messageItem.getMessageType() == 6 && nearby.getMessageType() == 4
                                || messageItem.getMessageType() == 7 && nearby.getMessageType() == 5
                                || messageItem.getMessageType() == 7 && nearby.getMessageType() == 1
                                || messageItem.getMessageType() == 2 && nearby.getMessageType() == 0
                                || messageItem.getMessageType() == 3 && nearby.getMessageType() == 1)
                                && messageItem.isSameLayout(nearby)
                                || messageItem.lastUpdate == nearby.lastUpdate
                                && (messageItem.getMessageType() == 6 && nearby.getMessageType() == 6
                                || messageItem.getMessageType() == 4 && nearby.getMessageType() == 4
                                || messageItem.getMessageType() == 7 && nearby.getMessageType() == 7
                                || messageItem.getMessageType() == 5 && nearby.getMessageType() == 5
                                || messageItem.getMessageType() == 2 && nearby.getMessageType() == 2
                                || messageItem.getMessageType() == 0 && nearby.getMessageType() == 0
                                || messageItem.getMessageType() == 3 && nearby.getMessageType() == 3
                                || messageItem.getMessageType() == 1 && nearby.getMessageType() == 1)
                                && messageItem.isSameLayout(nearby))) {
                            return -1;
                        }
                        if (nearby.lastUpdate + 86400000L < messageItem.lastUpdate && nearby.getMessageType() != 8) {
                            break;
                        }
                    }
                    // The anchor's follower is reset and the list is laid out again from the
                    // anchor, so the new top comes from the anchor's current position: its
                    // getType() + defaultPadding.
                    if (index >= 0) {
                        anchor = (ChatMessageItem) items.elementAt(index);
                        if (index + 1 < items.size()) {
                            ((ChatMessageItem) items.elementAt(index + 1)).unlink();
                        }
                        relayoutFrom(index, items);
                        top = anchor.getType() + defaultPadding;
                    }
                    // Turns the anchor index into the insertion index right after it.
                    ++index;
                } else {
                    top = anchor.getType() + defaultPadding;
                }
            }
            // Decided before the list changes. The view moves after the insert when scrollBy(0,
            // false) returns true or the item is of type 1, 5, 8 or 9.
            scrollAfterInsert = scrollBy(0, false) || messageItem.getMessageType() == 1 || messageItem.getMessageType() == 8 || messageItem.getMessageType() == 9 || messageItem.getMessageType() == 5;
            // If the following item is on another day, the separator is dated 10 ms before that
            // item. It is inserted first, and the new message then takes its index, so the
            // separator ends up between the two. When appending and the previous item is on
            // another day, the separator is dated 10 ms before the new message and index is
            // advanced past it. The nested call passes addDateSeparator=false, so separators never recurse.
            if (addDateSeparator && !(messageItem instanceof DateSeparatorItem) && (index < items.size() || index - 1 >= 0)) {
                // a date separator is added when the day changes
                long separatorTime;
                if (index < items.size()) {
                    if (((ChatMessageItem) items.elementAt(index)).getMessageType() == 100 || ((ChatMessageItem) items.elementAt(index)).getMessageType() == 150) {
                        separatorTime = 0L;
                    } else if (StringUtils.isSameDay(messageItem.lastUpdate, ((ChatMessageItem) items.elementAt(index)).lastUpdate)) {
                        separatorTime = 0L;
                    } else {
                        separatorTime = ((ChatMessageItem) items.elementAt(index)).lastUpdate - 10L;
                    }
                } else {
                    int previousIndex = index - 1;
                    if (previousIndex < 0 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 100 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 150
                            || StringUtils.isSameDay(messageItem.lastUpdate, ((ChatMessageItem) items.elementAt(previousIndex)).lastUpdate)) {
                        separatorTime = 0L;
                    } else {
                        separatorTime = messageItem.lastUpdate - 10L;
                        ++index;
                    }
                }
                if (separatorTime > 0L) {
                    DateSeparatorItem dateSeparatorItem = new DateSeparatorItem(top, separatorTime);
                    dateSeparatorItem.lastUpdate = separatorTime;
                    dateSeparatorItem.setSelectable(false);
                    insertMessage(dateSeparatorItem, false, separatorTime, 1);
                    if (index - 1 >= 0) {
                        // The separator shifted the list, so the top is recomputed from the item
                        // now just before the insertion point.
                        top = ((ContactBase) items.elementAt(index - 1)).getType() + defaultPadding;
                    }
                    updateGroupedBubbles();
                }
            }
            int previousIndex = index - 1;
            // Adds a 15 px gap next to type 100/150 items, except when the new item is of type 4
            // or 6.
            if (previousIndex >= 0 && previousIndex < items.size() && (((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 100 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 150
                    || messageItem.getMessageType() == 100 || messageItem.getMessageType() == 150) && messageItem.getMessageType() != 4 && messageItem.getMessageType() != 6) {
                int extraGap;
                if (items.elementAt(previousIndex) == firstItem) {
                    extraGap = avatarHeight2;
                } else if (messageItem.getMessageType() != 100 && messageItem.getMessageType() != 150 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 100
                        || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 150) {
                    extraGap = avatarWidth2;
                } else {
                    extraGap = avatarHeight2;
                }
                top += extraGap;
                gap += extraGap;
            }
            // Switching between the types {0,2,4,6,10} and {1,3,5,7,8,9} adds defaultSpacing.
            // Example: a previous item at 200 and a new type-1 item gives a top of 200+10+20 =
            // 230.
            if (previousIndex >= 0 && previousIndex < items.size() && ((messageItem.getMessageType() == 0 || messageItem.getMessageType() == 2 || messageItem.getMessageType() == 4 || messageItem.getMessageType() == 6
                    || messageItem.getMessageType() == 10) && (((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 1 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 3
                    || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 5 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 7
                    || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 8 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 9)
                    || (((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 0 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 2
                    || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 4 || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 6
                    || ((ChatMessageItem) items.elementAt(previousIndex)).getMessageType() == 10)
                    && (messageItem.getMessageType() == 1 || messageItem.getMessageType() == 3 || messageItem.getMessageType() == 5 || messageItem.getMessageType() == 7
                    || messageItem.getMessageType() == 8 || messageItem.getMessageType() == 9))) {
                int spacing = defaultSpacing;
                top += spacing;
                gap = spacing + defaultPadding;
            }
            if (messageItem instanceof DateSeparatorItem && (previousIndex < items.size() && previousIndex >= 0 && items.elementAt(previousIndex) instanceof DateSeparatorItem
                    || index < items.size() && items.elementAt(index) instanceof DateSeparatorItem)) {
                return -1;
            }

            // Section B: insert message into list and shift the following ones
            messageItem.top = top;
            messageItem.gap = gap;
            items.add(index, messageItem);
            mergeWithPrevious(index);
            updateGroupedBubbles();
            int count = items.size();
            // Each following item's top depends on its predecessor's final top, so all of them are
            // repositioned in order with the same gap rules.
            if (++index < count) {
                int nextTop = messageItem.getType() + defaultPadding;
                int nextGap = defaultPadding;
                for (; index < count; ++index) {
                    ChatMessageItem following = (ChatMessageItem) items.elementAt(index);
                    following.unlink();
                    int precedingIndex = index - 1;
                    if (precedingIndex >= 0 && precedingIndex < items.size() && (((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 100
                            || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 150 || following.getMessageType() == 100 || following.getMessageType() == 150)
                            && (following.getMessageType() != 4 && following.getMessageType() != 6)) {
                        int extraGap;
                        if (((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() != 100 && ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() != 150) {
                            extraGap = avatarHeight2;
                        } else {
                            extraGap = avatarWidth2;
                        }
                        nextTop += extraGap;
                        nextGap += extraGap;
                    }
                    if (precedingIndex >= 0 && precedingIndex < items.size() && ((following.getMessageType() == 0 || following.getMessageType() == 2 || following.getMessageType() == 4
                            || following.getMessageType() == 6 || following.getMessageType() == 10) && (((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 1
                            || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 3 || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 5
                            || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 7 || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 8
                            || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 9) || (((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 0
                            || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 2 || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 4
                            || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 6 || ((ChatMessageItem) items.elementAt(precedingIndex)).getMessageType() == 10)
                            && (following.getMessageType() == 1 || following.getMessageType() == 3 || following.getMessageType() == 5
                            || following.getMessageType() == 7 || following.getMessageType() == 8 || following.getMessageType() == 9))) {
                        int spacing = defaultSpacing;
                        nextTop += spacing;
                        nextGap = spacing + defaultPadding;
                    }
                    following.top = nextTop;
                    following.gap = nextGap;
                    mergeWithPrevious(index);
                    int bottom = following.getType();
                    // The running gap starts again from defaultPadding for the next item.
                    nextGap = defaultPadding;
                    nextTop = bottom + nextGap;
                }
            }

            // Section C: cleanup
            if ((selectedIndex < 0 || scrollAfterInsert) && !notSelecting) {
                selectedIndex = items.size() - 1;
                messageItem.setSelectable(!notSelecting);
                messageItem.moveFocus(-1, 0);
            }
            // Puts the placeholder back after the new message so it stays last.
            if (hadPlaceholder) {
                commitPendingMessage();
            }
            onLayoutChanged();
        }
        // Runs outside the lock. Tablets only reset the scroll-state fields. Elsewhere 10,000,000
        // px exceeds any content height, so the move goes as far down as scrollBy allows.
        if (scrollAfterInsert) {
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
    private StyledTextPaint outgoingBackground;
    private StyledTextPaint outgoingPaint;
    private int cachedHeight2;
    private ConversationListener conversationListener = new ConversationListener();
    private int pressedIndex = -1;
    private boolean animationsEnabled = true;
    private boolean layoutPending;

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
                contentOffset = screenY - active.top;
            }

            int len = list.size();
            int nearest = -1;
            for (int i = startIndex; i < len; ++i) {
                ChatMessageItem item = (ChatMessageItem) list.elementAt(i);
                // hitIndex ends as the last text item starting above screenY. It starts at 0, not
                // -1.
                if (item.top < screenY && item.isTextType()) {
                    hitIndex = i;
                }
                if (nearest < 0 && screenY < item.top && item.isTextType()) {
                    nearest = i;
                }
                // A text item is hit when screenY falls within top..top+getState(). With
                // `exact`, the converted `pos` must also fall within
                // getOffset()..getOffset()+getTotalHeight().
                if (item.top <= screenY) {
                    if (item.isTextType() && screenY <= item.top + item.getState()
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
                // The nearer neighbour wins, and ties go to hitIndex. Example: before.top=100 and
                // getState()=40, with screenY=150, gives gapBefore=10. If after.top=170,
                // gapAfter=20, so hitIndex is returned.
                int gapBefore = screenY - (before.top + before.getState());
                int gapAfter = after.top - screenY;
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
        if (item.isReceiptSent()) {
            return bodyStyle;
        }
        return skinForStatus(screenName, item.getMessageType());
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
        if (item.isReceiptSent()) {
            return null;
        }
        return skinForOutgoing(item.getMessageType());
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
                if (((ContactBase) items.elementAt(firstVisibleIndex)).top <= top) {
                    // Scrolling down: find first item whose bottom edge is past `top`
                    for (int index = firstVisibleIndex; index < count; ++index) {
                        ContactBase item = (ContactBase) items.elementAt(index);
                        if (item.top + item.getState() >= top) {
                            firstVisibleIndex = index;
                            return index;
                        }
                    }
                } else if (count > 0) {
                    // Scrolling up: find the nearest item above whose top edge is at or before `top`
                    for (int index = firstVisibleIndex; index >= 0; --index) {
                        if (((ContactBase) items.elementAt(index)).top <= top) {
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
                item.setSelectable(!animationsEnabled);
                item.hitTest(newStart - end > 0 ? -1 : 1, 0);
            }
            reverseBase = start;
        } else if (newStart > end && end >= start || newStart < end && end <= start) {
            forwardDelta = newStart - end;
            ChatMessageItem item = getMessageAt(end, items);
            if (item != null) {
                item.setSelectable(!animationsEnabled);
                if (end != start) {
                    item.selectEdge(forwardDelta > 0);
                    item.hitTest(forwardDelta > 0 ? -1 : 1, 0);
                } else {
                    item.hitTest(forwardDelta > 0 ? -1 : 1, 0);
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
                        item.setSelectable(!animationsEnabled);
                        int direction = newStart - end;
                        item.selectEdge(direction > 0);
                        item.hitTest(direction > 0 ? -1 : 1, 0);
                    }
                }
            }
            // The end item of the forward range gets a direction flag but is never shifted.
            ChatMessageItem item = getMessageAt(last, items);
            if (item != null) {
                item.setSelectable(!animationsEnabled);
                item.selectEdge(newStart - end > 0);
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
                        item.setSelectable(!animationsEnabled);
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

                    BoxContainer.ContainerElement currentContent = ((ChatMessageItem) target).getFocusedItem();
                    if (currentContent == null) {
                        if (chatItem.hasSingleAttachment()) {
                            currentContent = chatItem.getAttachmentItem();
                        } else if (chatItem.hasAttachment()) {
                            currentContent = chatItem.getLinkItem();
                        }
                    }

                    if (currentContent instanceof MessageContainer.MediaServerObjectElement || ((ChatMessageItem) target).hasAttachment()) {
                        MessageContainer.MediaServerObjectElement mediaItem = ((ChatMessageItem) target).getLinkItem();
                        chatItem.setShowProgress(true);

                        // When requestDownload returns false, the media item is advanced and its
                        // view reset instead. Exceptions are only logged.
                        if (!mediaItem.HasDownloadedFileObject(true)) {
                            mediaItem.PerformNextPreparationAction(true);
                            mediaItem.SetFileDescriptionUI();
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
            item.resetCursor();
            refreshViewAsync();
        }
    }

    public void onMessageStatus(final String accountId, final int statusCode, final long messageId, final String jsonString) {
        final ChatMessageItem item = findItemById(messageId);
        // Only status code 1 acts. Reactions are removed in the callback, while relayoutItem and the
        // layout request are deferred through ActivityQueue.
        if (item != null && statusCode == 1) {
            item.removeReactionsBy(accountId, jsonString);
            item.removePendingReactionsBy(accountId, jsonString);
            final MessageStore self = this;

            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.relayoutItem(item);
                    self.requestLayoutSafely();
                }
            });
        }
    }

    public void drawAll(Canvas canvas) {
        drawList(canvas, items);
    }

    public void onMessageUpdate(final String accountId, final int statusCode, final long messageId, final String jsonString) {
        final ChatMessageItem item = findItemById(messageId);
        if (item != null && statusCode == 1) {
            item.removeReactionsBy(accountId, jsonString);
            item.removePendingReactionsBy(accountId, jsonString);
            final MessageStore self = this;

            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.relayoutItem(item);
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
        final ChatMessageItem item = findItemById(messageId);
        if (item != null) {
            ChatMessageItem.ReactionItem reaction = item.removeReaction(profileId);
            item.removePendingReaction(profileId);
            chatManager.removeTypingItems(item, reaction);
            final MessageStore self = this;
            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    self.relayoutItem(item);
                    self.requestLayoutSafely();
                }
            });
        }
    }

    public void drawItems(Canvas canvas, Object itemHeights, int viewportType) {
        // The static pendingRefresh stays true only while a draw is in progress.
        pendingRefresh = true;
        boolean atTop = false;
        hasChanged = false;
        MessageContainer.SetLayersToDraw(viewportType);
        MessageContainer.AnimationStartDrawFrame();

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
                firstItem.resume();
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
                    ((ChatMessageItem) items.elementAt(i)).pause();
                }

                boolean needsLayout = false;

                // Release the items just above the start that are off screen
                for (int index = Math.max(0, startIndex - 10); index < startIndex; ++index) {
                    ChatMessageItem item = (ChatMessageItem) items.elementAt(index);
                    // An item counts as off screen when its bottom is above viewTop or its top is
                    // below viewBottom. baseOffset is subtracted for every item except firstItem.
                    // At most 10 items on each side are checked.
                    if ((item.top - (item != firstItem ? baseOffset : 0) + item.getState() < viewTop
                            || item.top - (item != firstItem ? baseOffset : 0) > viewBottom)
                            && item.applyAttachmentsVisible(false)) {
                        relayoutItem(item);
                        needsLayout = true;
                    }
                }

                int index = startIndex;
                for (; index < size; ++index) {
                    ChatMessageItem item = (ChatMessageItem) items.elementAt(index);

                    int objectBottom = item.top - (item != firstItem ? baseOffset : 0) + item.getState();
                    // Without the debug layout, views 0 and 1 also draw a margin outside the visible range
                    int threshold = (!DEBUG_LAYOUT && (viewportType == 1 || viewportType == 0)) ? 700 : 0;

                    if (objectBottom >= viewTop - threshold) {
                        int objectTop = item.top;
                        int moveY = objectTop - (item != firstItem ? baseOffset : 0);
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
                        currentLastItem = item.getType();
                        followingLastItem = (index + 1 == size);

                        if (item != firstItem) {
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
                            item.setVisibleRange(0, viewTop + baseOffset, 100000, viewBottom + baseOffset);
                        }

                        // Items drawn only because of the 700 px margin are drawn without
                        // refreshContent.
                        if (DEBUG_LAYOUT || item.top - baseOffset + item.getState() >= viewTop && item.top - baseOffset <= viewBottom) {
                            item.resume();
                        }
                        item.draw(canvas, index == selectedIndex, isInHighlightRange(index));

                        if (saved != 0) {
                            canvas.translate(-animRect.left, -animRect.top);
                        }
                        if (item != firstItem) {
                            canvas.translate(0.0F, baseOffset);
                        }
                        firstDrawnPosition = objectTop;
                    }
                }

                for (int i = index; i < size; ++i) {
                    ((ChatMessageItem) items.elementAt(i)).pause();
                }

                // Release the items just below the drawn range that are off screen
                int endLoop = Math.min(size, index + 10);
                for (; index < endLoop; ++index) {
                    ChatMessageItem item = (ChatMessageItem) items.elementAt(index);
                    if ((item.top - (item != firstItem ? baseOffset : 0) + item.getState() < viewTop
                            || item.top - (item != firstItem ? baseOffset : 0) > viewBottom)
                            && item.applyAttachmentsVisible(false)) {
                        relayoutItem(item);
                        needsLayout = true;
                    }
                }

                // Layout is refreshed once after both release passes, not for each released item.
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
        final ChatMessageItem item = findItemById(messageId);
        if (item != null) {
            ChatMessageItem.ReactionItem reaction = item.getPendingReaction(editTime);
            // Nothing is re-rendered when no reaction entry matches editTime.
            if (reaction != null) {
                item.addReaction(reaction.text, reaction.account, reaction.timestamp);
                final MessageStore self = this;

                ActivityQueue.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        self.relayoutItem(item);
                        self.requestLayoutSafely();
                    }
                });
            }
        }
    }

    public final ChatMessageItem findItemById(long searchId) {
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
    private StyledTextPaint statusPaint;
    private StyledTextPaint timePaint;
    private StyledTextPaint namePaint;
    private StyledTextPaint linkPaint;
    private int backgroundColor;
    private float lastTouchX;
    private float lastTouchY;
    private int mTouchDownX;
    private int mTouchDownY;
    private int lastMoveX;
    private int lastMoveY;
    private StyledTextPaint systemPaint;
    private StyledTextPaint highlightPaint;
    // Message views for this contact/group.
    private long anchorMsgTs = System.currentTimeMillis();
    private int highlightedSubIndex = -1;
    private int arrowShadowHeight;
    private int bubblePaddingX;
    private int bubblePaddingY;
    private int avatarMargin;
    private int timestampWidth;
    private boolean isDragging;
    private int scrollTarget;
    private boolean layoutRequested;
    private Transformation slideTransformation;
    private boolean animationRunning;
    private Vector pendingUpdates;
    private boolean selectionMode;
    private Vector removedItems;
    private int bubbleAvatarWidth;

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
            ChatMessageItem.ReactionItem child = topItem.getPendingReaction(parent);
            if (child != null) {
                topItem.addReaction(child.text, child.account, child.timestamp);
                // The item gets its reaction now, and its relayout plus the layout request run later
                // on the UI queue.
                ActivityQueue.getInstance().post(new Runnable() {
                        public void run() {
                            relayoutItem(topItem);
                            requestLayoutSafely();
                        }
                    });
            }
        }
    }

    public final ChatMessageItem findItemByTime(long timestamp) {
        synchronized (items) {
            // Scanning from the newest item returns the latest match when timestamps repeat.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((ChatMessageItem) items.elementAt(i)).messageTime == timestamp) {
                    return (ChatMessageItem) items.elementAt(i);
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
                if (curActivity.messageWindow == chatManager) {
                    ChatMessageItem curItem = curActivity.messagesView.getAnchorItem();
                    if (curItem != null) {
                        firstIndex = messages.indexOf(curItem);
                        hoverIndex = ((LinearLayout.LayoutParams) curActivity.messagesView.getLayoutParams()).bottomMargin;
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
                viewWidth = width;
                // Bubbles get 90% of the width, for example 720 px gives 648.
                avatarSize2 = bubbleAvatarWidth = (int) (width * 0.9);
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
                    bottom = last.getType() + (messages.lastElement() == firstItem ? smallSpacing : baseMargin);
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
                                    scrollTo = ((ContactBase) messages.elementAt(firstIndex)).getType() - height + hoverIndex;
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
        if ((scrollY != 0 || scrollTo > 0) && autoScrollEnabled) {
            // The chat view's auto-scroll is switched off for this scroll and back on in the next
            // queued pass, so the two scrolls don't fight.
            Runnable restoreAutoScroll = () -> {
                MessageWindowActivity activity = MessageWindowsActivity.getLatestInstance();
                if (activity != null && activity.messageWindow == chatManager) {
                    activity.messagesView.setAutoScroll(false);
                    ActivityQueue.getInstance().post(() -> activity.messagesView.setAutoScroll(true));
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
                    scrollRunnable.intValue = ((View) messagesView.getParent()).getScrollY() + scrollY;
                    if (hasDrag) {
                        autoScroll = false;
                    }
                    ActivityQueue.getInstance().post(scrollRunnable);
                }
            }
        }
        if (heightChanged) {
            MessageWindowActivity mainWindowActivity = MessageWindowsActivity.getLatestInstance();
            if (mainWindowActivity != null && mainWindowActivity.messageWindow == chatManager) {
                mainWindowActivity.messagesView.setAutoScroll(false);
                ActivityQueue.getInstance().post(() -> mainWindowActivity.messagesView.setAutoScroll(true));
            }
        }
    }

    public final void refreshAllItems() {
        synchronized (items) {
            int curItem = items.size();
            for (int i = 0; i < curItem; i++) {
                ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
                if (item.updateTexts(getLeftIconFor(item.getSender(), item),
                                     getMessageBackground(item.getSender(), item),
                                     getFrameBackground(item.getSender(), item),
                                     getRightIconFor(item.getSender(), item),
                                     getStatusBackground(item.getSender(), item),
                                     dividerSkin.getColor()))
                    {
                    // A changed item can change height, so every item from i onward is laid out
                    // again.
                    relayoutFrom(i, items);
                }
            }
        }
        refreshViewAsync();
    }

    public boolean handleTouch(MotionEvent event) {
        try {
            Vector messages = getMessageList();
            ChatMessageItem wasTouched = getMessageAt(findItemAt((int) event.getX(), (int) event.getY(),
                                                                        false), messages);
            ChatMessageItem previousTouched = activeItem;
            boolean expandFlag = false;
            if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (wasTouched != null) {
                    expandFlag = wasTouched.isExpanded();
                    wasTouched.setHighlightedFlag(false);
                }
                if (previousTouched != null) {
                    // A redraw is needed if either the item under the pointer or the item touched
                    // on down is expanded.
                    if (expandFlag == true || previousTouched.isExpanded()) {
                        expandFlag = true;
                    }
                    previousTouched.setHighlightedFlag(false);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (wasTouched == null && previousTouched != null) {
                    expandFlag = previousTouched.isExpanded();
                    previousTouched.setHighlightedFlag(false);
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
                activeItem = getMessageAt(findItemAt(mTouchDownX, mTouchDownY, false), messages);
                if (!notSelecting) {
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
                    ChatMessageItem item = getMessageAt(selectedIndex, messages);
                    if (item != null) {
                        selectFromTouch((int) event.getX(), toScrollPosition(item.getFocusedItemTop() + 1), 2);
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
                                // delayed run does nothing, and handleDoubleClick runs instead.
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
                                handleDoubleClick();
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
            synchronized (items) {
                ChatMessageItem item = findItemById(messageId);
                if (item != null) {
                    TrillianAPI.GetInstance().CancelSendingMessage(chatManager.getWindowId(), messageId);
                    // After cancelling, the item is marked read and laid out again. Any failure,
                    // including a missing chat session, is swallowed.
                    item.setRead(true);
                    relayoutFrom(items.indexOf(item), items);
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

    public final void updateItemTimestamp(int messageId, long totalBytes, long bytes) {
        boolean found;
        synchronized (items) {
            ChatMessageItem item = findItemById(messageId);
            found = false;
            if (item != null) {
                if (item.getMessageType() == 8 &&
                    totalBytes == bytes) bytes--;
                boolean saveMark = scrollBy(0, false);
                if (item.setTimes(totalBytes, bytes)) {
                    relayoutFrom(items.lastIndexOf(item), items);
                    // If the view was at the mark before the change, it is kept at the bottom.
                    // Tablets re-enable auto-scroll, and phones scroll by a distance larger than
                    // any content.
                    if (saveMark) {
                        item.setSelectable(!notSelecting);
                        item.moveFocus(-1, 0);
                        if (isTablet) {
                            autoScroll = true;
                            hasDrag = false;
                        } else {
                            scrollBy(10000000, false);
                        }
                    }
                }
                found = true;
            }
        }
        if (found) {
            refreshViewAsync();
        }
    }

    public boolean handleGenericMotion(MotionEvent event) {
        // Axis values are scaled by 60 so one unit matches one D-pad step.
        if (handleDrag((int) (event.getX() * 60), (int) (event.getY() * 60),
                                              true)) {
            return true;
        }
        return false;
    }

    public void refreshItemsFrom(long time) {
        synchronized (items) {
            int curItem = items.size();
            int msgIndex = 0;
            // pastIndex ends as the last expiring item. The second pass shows read receipts from
            // there to the end. With time > 0 and nothing expiring it starts at 0. With time <= 0
            // and nothing expiring it is skipped.
            int pastIndex = -1;
            for (int i = 0; i < curItem; i++) {
                ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
                boolean timeChanged = item.isExpiring(time);
                // Receipts are hidden on every item first, so only the tail chosen below shows
                // them.
                item.setShowReceipt(false);
                if (timeChanged) {
                    relayoutFrom(i, items);
                    pastIndex = i;
                }
                if (item.isFooterVisible()) {
                    item.setAttachmentsVisible(false);
                    item.setAttachmentsVisible(true);
                    relayoutFrom(i, items);
                }
            }
            if (pastIndex >= 0 || time <= 0L) {
                msgIndex = pastIndex;
            }
            if (msgIndex >= 0) {
                for (; msgIndex < curItem; msgIndex++) {
                    ChatMessageItem item = (ChatMessageItem) items.elementAt(msgIndex);
                    item.isExpiring(time);
                    item.setShowReceipt(true);
                    relayoutFrom(msgIndex, items);
                }
                refreshLayout();
            }
        }
    }

    public boolean trimHistory() {
        if (TrillianAPI.GetInstance().GetCurrentAstraAccount().hasSetting("trillian.history.viewable_for")) {
            int messageAge = TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntSetting("trillian.history.viewable_for");
            long saveTs = System.currentTimeMillis();
            // Zero or negative means no limit, so nothing is trimmed.
            if (messageAge <= 0) {
                return false;
            }
            synchronized (items) {
                int curItem = items.size();
                int msgIndex = -1;
                for (int i = 0; i < curItem; i++) {
                    // viewable_for is in seconds. With 3600 the cutoff is now minus 3,600,000 ms.
                    // The 1000L multiplier makes the product a long, so large values don't
                    // overflow an int.
                    if (((ChatMessageItem) items.elementAt(i)).messageTime >= saveTs - messageAge * 1000L) {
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
                        ((ChatMessageItem) items.elementAt(msgIndex)).unlink();
                        // The index stays put while removing, because each removal shifts the next
                        // item into msgIndex.
                        items.removeElementAt(msgIndex);
                        curItem--;
                        removed = true;
                    }
                    int nextIndex = msgIndex + 1;
                    if (nextIndex < items.size()) {
                        ((ChatMessageItem) items.elementAt(nextIndex)).unlink();
                        mergeWithPrevious(nextIndex);
                    }
                }
                if (removed) {
                    layoutItems(items);
                    refreshLayout();
                }
                return false;
            }
        }
        return false;
    }

    public final void updateStatusItems() {
        synchronized (items) {
            int count = items.size();
            for (int j = 0; j < count; j++) {
                if (items.elementAt(j) instanceof DateSeparatorItem)
                    ((DateSeparatorItem) items.elementAt(j)).updateDateText();
            }
        }
        refreshViewAsync();
    }

    public final Vector getPendingItems() {
        Vector pending;
        synchronized (items) {
            pending = new Vector<>();
            int numMessages = items.size();
            for (int i = 0; i < numMessages; i++) {
                ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
                // Type-8 items are reset and returned, but they stay in items.
                if (item.getMessageType() == 8) {
                    item.unlink();
                    pending.add(item);
                }
            }
        }
        return pending;
    }

    public final Object copyItems() {
        Vector<ChatMessageItem> out;
        synchronized (items) {
            out = new Vector<>();
            // Originals are mapped to their copies first, so relink can redirect references
            // between items to the new list. A second pass is needed because a later copy may be
            // referenced by an earlier one.
            HashMap mapping = new HashMap<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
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
        synchronized (items) {
            int i = items.size() - 1;
            copyChanged = false;
            boolean changed = false;
            // Walking backwards keeps indexes of unvisited items valid after remove(i). A positive
            // timestamp deletes exact matches only. Otherwise the date range decides.
            for (; i >= 0; i--) {
                ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
                if (timestamp > 0L) {
                    if (timestamp != item.messageTime) {
                        continue;
                    }
                    item.pause();
                    items.remove(i);
                } else {
                    if (!StringUtils.isInDateRange(item.messageTime, rangeStart, rangeEnd)) {
                        continue;
                    }
                    item.pause();
                    items.remove(i);
                }
                changed = true;
            }
            // Drop date separators left at the end of the list.
            int last = items.size() - 1;
            while (last >= 0 && (ChatMessageItem) items.elementAt(last) instanceof DateSeparatorItem) {
                items.remove(last);
                last--;
                changed = true;
            }
            if (changed) {
                layoutItems(items);
            }
        }
        // The same deletion is applied to the list handed out by copyItems, under that list's own
        // lock.
        Object copy = backingList;
        if (copy != null) {
            Vector list = (Vector) copy;
            synchronized (list) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    ChatMessageItem item = (ChatMessageItem) list.elementAt(i);
                    if (timestamp > 0L) {
                        if (timestamp != item.messageTime) {
                            continue;
                        }
                        item.pause();
                        list.remove(i);
                    } else {
                        if (!StringUtils.isInDateRange(item.messageTime, rangeStart, rangeEnd)) {
                            continue;
                        }
                        item.pause();
                        list.remove(i);
                    }
                    copyChanged = true;
                }
                int last = list.size() - 1;
                while (last >= 0 && (ChatMessageItem) list.elementAt(last) instanceof DateSeparatorItem) {
                    list.remove(last);
                    last--;
                    copyChanged = true;
                }
                if (copyChanged) {
                    layoutItems(list);
                }
            }
        }
        refreshLayout();
    }

    public final void detachView(MessagesView view) {
        itemList.remove(view);
        view.setMessageStore(null);
        // Only the current view's selections and scroll state are cleared. Another remaining view
        // then becomes current.
        if (this.messagesView == view) {
            for (int i = 0; i < items.size(); i++) {
                ((ChatMessageItem) items.elementAt(i)).pause();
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
        synchronized (items) {
            // True only when the list is non-empty and its last element is ignoredMessage.
            if (items.isEmpty() || items.lastElement() != ignoredMessage) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasItemsBeyondFirst() {
        synchronized (items) {
            // False for an empty list or one holding only firstItem.
            if (!items.isEmpty() && (items.size() != 1 ||
                                            items.firstElement() != firstItem))
                return true;
            return false;
        }
    }

    public void postMessageUpdate(final long messageId, final long timestamp,
                                  final String message) {
        // Each of these posts its update to run later on the ActivityQueue rather than on the
        // caller's thread.
        final MessageStore store = this;
        ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    store.updateMessageStatus(messageId, timestamp, message);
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
	
	private static int s_leftPadding = 10;
	private static int s_baseMargin = 0;
	private static int s_avatarRightMargin = 5;
	private static int s_avatarWidth = 15;
	private static int s_avatarHeight = 15;
	/**
	 * Loaded once at class load. The drawable must be a BitmapDrawable, or this cast fails during
	 * class initialization.
	 */
	private static Bitmap s_defaultAvatarBitmap = ((BitmapDrawable)TrillianApplication.getInstance().getResources().getDrawable(ResourceIds.resourceIdLowerZ2)).getBitmap();
	private static int[] bubblePalette = new int[] { -6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050, -6580560, -5204578, -5199723, -6967128, -5728848 };
	private static final int DEFAULT_STYLE = 0;
	private StyledTextPaint bubbleBackground;
	private int layoutOffset;
	protected int dualSelectIndex = -1;

	/**
	 * Reads one serialized block that starts at pos. It replaces all items and returns the
	 * position just past what it read. A '\0' at pos marks an empty block, which leaves the store
	 * empty and consumes one char. Otherwise it reads two longs, a count, and that many records,
	 * each tagged 't' or 'm'. Any other tag consumes only the tag char. Any throwable is logged
	 * and rethrown.
	 */
	public int parseMessages(String messages, int pos, int limit, boolean duplexMessages)
	{
		try
		{
			items.removeAllElements();
			
			int[] posPointer = new int[] { pos + 1 };
			if (messages.charAt(pos) == '\0')
				return posPointer[0];
			
			// Two thirds of the shorter screen side. For a 1080x1920 screen this is 720.
			int contentHeight = (int)(Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) * 2.0 / 3.0);
			
			createdTime = StringUtils.readLong(messages, posPointer);
			lastUpdateTime = StringUtils.readLong(messages, posPointer);
			int count = StringUtils.readInt( messages, posPointer);
			synchronized (items)
			{
				for (int i = 0; i < count; i++)
				{
					char type = messages.charAt(posPointer[0]++);
					if (type == 't')
					{
						long timestamp = StringUtils.readLong(messages, posPointer);
						
						DateSeparatorItem item = new DateSeparatorItem(s_baseMargin, timestamp);
						items.addElement(item);
						item.messageTime = timestamp;
						item.clearLayouts();
						posPointer[0] = item.deserialize(messages, posPointer[0], limit, duplexMessages);
						item.setAvailableWidth(viewWidth - s_baseMargin * 2);
						item.refreshLayout();
						item.setAlignmentFlags(true);
					}
					else if (type == 'm')
					{
						ChatMessageItem item = new ChatMessageItem(listener, null, 0, 0, 0, incomingBackground, incomingPaint, 0, bubbleWidth, defaultIcon, true, this.chatManager, null, 0L);
					
						item.clearLayouts();
						posPointer[0] = item.deserialize(messages, posPointer[0], limit, duplexMessages);
						item.setDirtyFlag(contentHeight);					
						
						int itemType = item.getMessageType();
						// Types 0, 2, 4 and 6 get mode 1; every other type gets mode 2.
						boolean shouldAlignRight = (itemType == 0 || itemType == 2 || itemType == 4 || itemType == 6);
						item.setMode(shouldAlignRight ? 1 : 2);
						
						boolean showItem = true;
						// Type 8 items are shown only when their attachment is ready. Without a
						// link attachment, they show when there is no single attachment or it is
						// ready. In duplex mode no 'm' record is added at all; it is parsed only
						// to advance the position.
						if (item.getMessageType() == 8)
						{
							showItem = false;
						}
						if (!showItem && !duplexMessages)
						{
							if (item.hasAttachment())
							{
								showItem = item.getLinkItem().HasDownloadedFileObject(true);
							}
							else
							{
								showItem = !item.hasSingleAttachment() || item.getAttachmentItem().HasDownloadedImageObject(true);
							}
						}
						
						if (!duplexMessages && showItem)
						{
							items.addElement(item);
							item.setAlignmentFlags(true);
							removeTrailingItem();
						}
					}
				}
			}
			LogFile.GetInstance().Write("MessagesViewStuff.InitializeWithData.UpdateForCurrentTheme and the rest Start");
			refreshTheme();			
			updateStatusItems();
			updateGroupedBubbles();
			// This is the last index, or -1 when nothing was added.
			dualSelectIndex = items.size() - 1;

			if (!items.isEmpty())
			{
				if (items.lastElement() instanceof ChatMessageItem)
				{
					((ChatMessageItem)items.lastElement()).setSelectable(!notSelecting);
					((ChatMessageItem)items.lastElement()).moveFocus(-1, 0);
				}
				// This keeps idCounter at least 5 past the last item's id and never below 1. For
				// example, a counter of 3 with last id 10 becomes 15. Every item must be a
				// ContactBase for this cast.
				ContactBase.idCounter = Math.max(ContactBase.idCounter, ((ContactBase)items.lastElement()).id);
				ContactBase.idCounter += 5;
				ContactBase.idCounter = Math.max(ContactBase.idCounter, 1);
			}

			if (isTablet)
			{
				autoScroll = true;
				hasDrag = false;
			}
			else
			{
				// A very large delta scrolls to the bottom on phones.
				scrollBy(10000000, false);
			}
			onItemsChanged();
			refreshViewAsync();
			int result = posPointer[0];
			LogFile.GetInstance().Write("MessagesViewStuff.InitializeWithData.UpdateForCurrentTheme and the rest End");
			return result;
		}
		catch (Throwable ex)
		{
			LogFile.GetInstance().Write("MessagesField.InitializeWithData Exception: during parsing. What(): " + ex.toString());
			throw ex;
		}
	}

	/**
	 * Restores the text and time saved by an edit, then drops the record. The toast is posted
	 * about one second later. Without a record nothing happens.
	 */
	public void retryMessage(long id)
	{
		ChatMessageItem item = findItemById(id);
		if (item != null)
		{
			PendingEdit pendingEdit = findPendingEntry(item);
			if (pendingEdit != null)
			{
				item.setLastReceived(pendingEdit.time);
				item.setText(pendingEdit.text);
				relayoutItem(item);
				requestLayoutSafely();
				removePendingEntry(item);
				ActivityQueue.getInstance().postDelayed(1000L, new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.retryMessageToast, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	public final void refreshViewAsync()
	{
		if (messagesView != null)
		{
			ActivityQueue.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					// Each step has its own catch, so a failure in one does not skip the next.
					try
					{
						messagesView.invalidate();
					}
					catch (Throwable ex)
					{
					}
					try
					{
						MessageStore.this.getViewCallback();
					}
					catch (Throwable ex)
					{
					}
				}
			});
		}
	}

	public void cancelMessage(long id)
	{
		ChatMessageItem item = findItemById(id);
		if (item != null)
		{
			PendingEdit pendingEdit = findPendingEntry(item);
			if (pendingEdit != null)
			{
				item.setLastReceived(pendingEdit.time);
				item.setText(pendingEdit.text);
				relayoutItem(item);
				requestLayoutSafely();
				removePendingEntry(item);
				ActivityQueue.getInstance().postDelayed(1000L, new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.cancelMessageToast, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	public final void invalidateView()
	{
		if (messagesView != null)
		{
			try
			{
				messagesView.invalidate();
			}
			catch (Throwable ex)
			{
			}
		}
	}

	/**
	 * A differing value drops any pending edit record. After that, retry or cancel on this item
	 * does nothing.
	 */
	public void updateMessageText(ChatMessageItem item, String value)
	{
		if (!StringUtils.equalsIgnoreNull(item.getText(), value))
		{
			removePendingEntry(item);
			item.setText(value);
			relayoutItem(item);
			requestLayoutSafely();
		}
	}

	/**
	 * The old text and the item's previous timestamp are kept before the timestamp is replaced.
	 * This lets retry or cancel restore both. The server is told of the edit even when the text is
	 * unchanged.
	 */
	public void editMessage(ChatMessageItem item, String oldText, String newText)
	{
		if (!StringUtils.equalsIgnoreNull(item.getText(), newText))
		{
			item.setText(newText);
		}
		
		if (!StringUtils.equalsIgnoreNull(newText, oldText))
		{
			boolean isNewEdit = findPendingEntry(item) == null;
			PendingEdit edit = addPendingEntry(item, oldText);
			if (isNewEdit)
			{
				edit.time = item.lastReceived;
			}
			item.setLastReceived(System.currentTimeMillis());
		}
		
		relayoutItem(item);
		requestLayoutSafely();
		TrillianAPI.GetInstance().MessageEdit(this.chatManager.getWindowId(), item.messageTime, newText);
	}

	public void applyMessageEdit(ChatMessageItem item, String oldText, String newText)
	{
		if (!StringUtils.equalsIgnoreNull(item.getText(), newText))
		{
			addPendingEntry(item, oldText);
			item.setText(newText);
			relayoutItem(item);
			requestLayoutSafely();
		}
	}

	/**
	 * Tablets post a layout and redraw to the queue, or only set mLongPressed while no view is
	 * attached. Phones only redraw.
	 */
	public void refreshLayout()
	{
		if (isTablet)
		{
			if (messagesView != null)
			{
				ActivityQueue.getInstance().post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							messagesView.requestLayout();
						}
						catch (Throwable ex)
						{
						}
						try
						{
							messagesView.invalidate();
						}
						catch (Throwable ex)
						{
						}
						try
						{
							MessageStore.this.getViewCallback();
						}
						catch (Throwable ex)
						{
						}
						
						try
						{
							MessageStore.this.getViewCallback();
						}
						catch (Throwable ex)
						{
						}
					}
				});
			}
			else
			{
				mLongPressed = true;
			}
		}
		else
		{
			refreshViewAsync();
		}
	}

	/**
	 * This is the synchronous form of refreshLayout.
	 */
	public void requestLayoutSafely()
	{
		if (isTablet)
		{
			if (messagesView != null)
			{
				try
				{
					messagesView.requestLayout();
				}
				catch (Throwable ex)
				{
				}
				try
				{
					messagesView.invalidate();
				}
				catch (Throwable ex)
				{
				}
			}
			else
			{
				mLongPressed = true;
			}
		}
		else
		{
			invalidateView();
		}
	}

	/**
	 * The item is laid out again in both the stored list and the current data source, with each
	 * list locked on its own.
	 */
	/**
	 * The list view sits in a scrolling parent (its scroll position is read on tablets), so the
	 * parent is laid out and drawn again after the list view.
	 */
	private void getViewCallback()
	{
		if (messagesView != null && messagesView.getParent() instanceof View)
		{
			View parent = (View) messagesView.getParent();
			parent.requestLayout();
			parent.invalidate();
		}
	}

	public void relayoutItem(ChatMessageItem item)
	{
		synchronized (items)
		{
			int index = items.lastIndexOf(item);
			relayoutFrom(index, items);
		}
		Vector visibleData = (Vector)getDataSource();
		if (visibleData != null)
		{
			synchronized (visibleData)
			{
				int index = visibleData.lastIndexOf(item);
				relayoutFrom(index, visibleData);
			}
		}
	}

	/**
	 * Walks back from the newest item and stops at the first unselected one. Only the trailing run
	 * of selected items is cleared.
	 */
	public final void deselectAll()
	{
		synchronized (items)
		{
			for (int i = items.size() - 1; i >= 0; i--)
			{
				if (!((ChatMessageItem)items.elementAt(i)).isPinned())
				{
					break;
				}
				((ChatMessageItem)items.elementAt(i)).setPinned(false);
			}
		}
	}

	/**
	 * Queues only type 8 items, holding the items lock throughout. A throwable on one item skips
	 * just that item. The method returns true if any plain-text or single-attachment item was
	 * attempted; link attachments do not set the flag.
	 */
	public final boolean sendPendingImages()
	{
		boolean hasItem = false;
		synchronized (items)
		{
			this.chatManager.prepareQueue();
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				ChatMessageItem item = (ChatMessageItem)items.elementAt(i);
				try
				{
					if (item.getMessageType() != 8)
					{
						continue;
					}
					if (!item.hasSingleAttachment())
					{
						if (!item.hasAttachment())
						{
							try
							{
								MessageContainer.MessageData encoded = item.getChunk(true);
								this.chatManager.AddPendingMessage(item.id, encoded.data, encoded.length, item.isMarked() ? 1 : 0);
							}
							catch (Throwable ex)
							{
							}
							hasItem = true;
							continue;
						}
						// A link attachment that is not ready yet is skipped and left for a later
						// call.
						if (!item.getLinkItem().HasDownloadedFileObject(true))
						{
							continue;
						}
						String path = item.getLinkItem().GetFileFullPath();
						item.getLinkItem().GetMimeType();
						Rect bounds = new Rect();
						byte[] data = null;
						byte[] thumbnail = null;
						// Only kind 0 links load bytes, bounds and a thumbnail. Other kinds are
						// queued with null data and zero size.
						if (item.getLinkItem().GetObjectType() == 0)
						{
							data = StringUtils.loadFileBytes(path);
							StringUtils.decodeBounds(data, bounds);
							try
							{
								thumbnail = StringUtils.scaleImage(data, TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), true, TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(), TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload(), StringUtils.DEFAULT_THUMBNAIL_FORMAT);
							}
							catch (Throwable ex)
							{
							}
							try
							{
								// A thumbnail over the upload limit is dropped, and the media is
								// sent without one.
								if (thumbnail != null)
								{
									if (thumbnail.length > TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
										thumbnail = null;
								}
							}
							catch (Throwable ex)
							{
								continue;
							}
						}
						try
						{
							this.chatManager.queueMediaMessage(item.id, item.getLinkItem().GetFileDisplayName(), StringUtils.getFileExtension(item.getLinkItem().GetFileFullPath()), item.getLinkItem().GetMimeType(), data, path, thumbnail, bounds.right, bounds.bottom, item.isMarked() ? 1 : 0, this.chatManager.getAstraDisplayAddress());
						}
						catch (Throwable ex)
						{
							continue;
						}
					}
					else
					{
						try
						{
							byte[] attachmentData = item.getAttachmentBytes();
							if (attachmentData != null)
							{
								// Servers below protocol 4 get only the raw image, with no size or
								// thumbnail.
								if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 4)
								{
									this.chatManager.queueImageMessage(item.id, attachmentData, item.isMarked() ? 1 : 0);
								}
								else
								{
									Rect bounds = new Rect();
									StringUtils.decodeBounds(attachmentData, bounds);
									byte[] thumbnail = null;
									try
									{
										thumbnail = StringUtils.scaleImage(attachmentData, TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), true, TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(), TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload(), StringUtils.DEFAULT_THUMBNAIL_FORMAT);
									}
									catch (Throwable ex)
									{
									}
									
									if (thumbnail != null)
									{
										if (thumbnail.length > TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
											thumbnail = null;
									}

									String ext = StringUtils.detectImageFormat(attachmentData);
									// If the format cannot be detected, the image is sent as jpg.
									if (TextUtils.isEmpty(ext))
										ext = "jpg";
									this.chatManager.queueMediaMessage(item.id, null, ext, "image/" + ext, attachmentData, null, thumbnail, bounds.right, bounds.bottom, item.isMarked() ? 1 : 0, this.chatManager.getAstraDisplayAddress());
								}
							}
						}
						catch (Throwable ex)
						{
						}
						hasItem = true;
					}
				}
				catch (Throwable ex)
				{
					continue;
				}
			}
		}
		return hasItem;
	}

	public int getVisibleCount()
	{
		return getScrollCorrection(items);
	}

	public final void resetItemLayouts()
	{
		synchronized (items)
		{
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				((ChatMessageItem)items.elementAt(i)).getContentLayout().RestoreFailedCacheState();
			}
		}
	}

	public final void clearItems()
	{
		items.removeAllElements();
	}

	/**
	 * Collects only local image paths, skipping http and https ones. Link items count only for
	 * kinds 0 and 7. Returns the index of parentItem in imageUrls, or 0 when it is not found. The
	 * list is cleared first.
	 */
	public final int collectImageUrls(Vector imageUrls, ChatMessageItem parentItem)
	{
		synchronized(this)
		{
			Vector copy = getMessageList();
			imageUrls.clear();
	
			int offset = 0;
			int count = copy.size();
	
			for (int i = 0; i < count; i++)
			{
				ChatMessageItem item = (ChatMessageItem)copy.elementAt(i);
				if (item.hasSingleAttachment())
				{
					String assetPath = item.getAttachmentItem().GetFileFullPath();
					if (assetPath != null && !assetPath.startsWith("http://") && !assetPath.startsWith("https://"))
					{
						ImageRenderingScreen.ImageItem imageItem = new ImageRenderingScreen.ImageItem();
						imageItem.path = assetPath;
						imageItem.title = item.getAttachmentItem().GetFileName();
						imageUrls.add(imageItem);
						if (item == parentItem)
						{
							offset = imageUrls.size() - 1;
						}
					}
				}
				else if (item.hasAttachment())
				{
					int imageType = item.getLinkItem().GetObjectType();
					if (imageType == 0 || imageType == 7)
					{
						String path = item.getLinkItem().GetFileFullPath();
						if (path != null && !path.startsWith("http://") && !path.startsWith("https://"))
						{
							ImageRenderingScreen.ImageItem imageItem = new ImageRenderingScreen.ImageItem();
							imageItem.path = path;
							imageItem.title = item.getLinkItem().GetFileDisplayName();
							imageUrls.add(imageItem);
							if (item == parentItem)
							{
								offset = imageUrls.size() - 1;
							}
						}
					}
				}
			}
			return offset;
		}
	}

	public final MessagesView getMessagesView()
	{
		return messagesView;
	}

	public StyledTextPaint getFirstField()
	{
		return incomingBackground;
	}

	/**
	 * Every item except ignoredMessage gets the next in-order sequence minus one.
	 */
	public final void assignSequenceIds()
	{
		synchronized (items)
		{
			int maxSequence = TrillianAPI.GetInstance().GetNextInOrderXSequence() - 1;
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				if (items.elementAt(i) != ignoredMessage)
				{
					((ChatMessageItem)items.elementAt(i)).receivedTime = maxSequence;
				}
			}
		}
	}

	public StyledTextPaint getLastField()
	{
		return headerBackground;
	}

	public void clearPendingData()
	{
		backingList = null;
	}

	/**
	 * A null bundle leaves the fields unchanged. Missing keys fall back to -1, 0 and 0, the same
	 * values saved when no anchor is kept.
	 */
	public final void restoreScrollState(Bundle savedState)
	{
		if (savedState == null)
			return;
		firstIndex = savedState.getInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexOnLayout_", -1);
		hoverIndex = savedState.getInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexDYOffsetOnLayout_", 0);
		bottomVisibleIndex = savedState.getInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexMessageCountOnLayout_", 0);
	}
	
	public Object getDataSource()
	{
		return backingList;
	}

	/**
	 * Saves a scroll anchor: an index, an offset within that item, and the item count.
	 * Auto-scroll, an empty list or any throwable saves -1, 0, 0 instead. State is written once
	 * before the view check, so something is saved even with no view.
	 */
	public final void saveScrollState(Bundle state)
	{
		try
		{
			putScrollState(state);
			if (messagesView == null)
				return;

			if (autoScroll)
			{
				firstIndex = -1;
				hoverIndex = 0;
				bottomVisibleIndex = 0;
				putScrollState(state);
				return;
			}

			// On phones baseOffset stays 0. On tablets it is the parent's scroll position plus
			// layoutTop.
			Vector items = getMessageList();
			int baseOffset = 0;
			if (isTablet)
			{
				ViewGroup parent = (ViewGroup)messagesView.getParent();
				int scrollY = parent.getScrollY();
				baseOffset = scrollY + layoutTop;
			}
			getBaseOffset(items);
			int count = items.size();
			// A start index outside the list falls back to 0. An empty list skips the scan and
			// saves the reset values below.
			int index = firstVisibleIndex;
			if (index < 0 || index >= count)
			{
				index = 0;
			}
			if (index >= 0 && index < count)
			{
				// remember the last item starting above the visible offset
				int anchorIndex = index;
				for (int j = index; j < count; j++)
				{
					if (((ContactBase)items.elementAt(j)).top >= baseOffset)
					{
						firstIndex = anchorIndex;
						hoverIndex = baseOffset - ((ChatMessageItem)items.elementAt(anchorIndex)).getOffset();
						bottomVisibleIndex = count;
						putScrollState(state);
						return;
					}
					anchorIndex = j;
				}
				// No item reached baseOffset, so the last item is kept with offset 0.
				firstIndex = anchorIndex;
				hoverIndex = 0;
				bottomVisibleIndex = count;
				putScrollState(state);
				return;
			}
		}
		catch (Throwable ex)
		{
		}
		firstIndex = -1;
		hoverIndex = 0;
		bottomVisibleIndex = 0;
		putScrollState(state);
	}

	/**
	 * With an active window, the item menu helper handles the menu, and it is emptied both before
	 * and after. Without one, a pending skin leaves the menu untouched.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		destroyed = false;
		MessageWindowActivity activity = MessageWindowsActivity.getActiveWindow();
		if (activity != null)
		{
			menu.clear();
			buildContextMenu(menu);
			startImageDownload();
			activity.getItemMenuHelper().buildMenu(true, activity, activeItem, null, 0.0f, menu);
			menu.clear();
		}
		else
		{
			if (hasPendingSkin)
				return;
			menu.setHeaderTitle(ResourceIds4.messageContextMenuTitle);
			buildContextMenu(menu);
			startImageDownload();
		}
	}


	public int addMessage(byte[] data, int offset, int flags, String contactId, String contactDisplayName, String sender, long sendTime, long timestamp, long messageId, long eventId, int senderColor, boolean scrollToBottom)
	{
		return appendMessage(data, offset, flags, false, contactId, contactDisplayName, sender, sendTime, timestamp, messageId, eventId, senderColor, scrollToBottom);
	}

	public int addMessageWithFlags(byte[] data, int offset, int flags, boolean followsSameSender, int type, String contactId, String contactDisplayName, String sender, long sendTime, long timestamp, long messageId, long eventId, int senderColor, boolean scrollToBottom, boolean animate, boolean isReply)
	{
		return addMessage(data, offset, flags, followsSameSender, type, contactId, contactDisplayName, sender, sendTime, timestamp, messageId, eventId, senderColor, scrollToBottom, animate, isReply, 0);
	}
    private Bitmap arrowBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources()
            .getDrawable(android.R.drawable.arrow_down_float)).getBitmap();
    private int scrollPosition;

    public final void attachView(MessagesView view, MessagesView.MessagesViewCallback callback, boolean keepPosition) {
        this.messagesView = view;
        this.bottomAnchored = false;
        this.hasDrag = false;
        pendingRefresh = false;
        if (!this.itemList.contains(this.messagesView)) {
            this.itemList.add(this.messagesView);
        }
        if (this.messagesView != null) {
            this.messagesView.setMessageStore(this);
            if (DEBUG_LAYOUT) {
                this.messagesView.setDrawingCacheEnabled(false);
                this.messagesView.setLayerType(View.LAYER_TYPE_NONE, null);
                ((ViewGroup) this.messagesView.getParent()).setLayerType(View.LAYER_TYPE_NONE, null);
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
            } catch (Throwable th) {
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
                    } catch (Throwable th) {
                    }
                    try {
                        getViewCallback();
                    } catch (Throwable th) {
                    }
                    try {
                        getViewCallback();
                    } catch (Throwable th) {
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
            Calendar lastCheckCal = Calendar.getInstance();
            lastCheckCal.setTimeInMillis(this.flingStart);
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(curTime);
            // the day has changed since the last check
            if (todayCal.get(Calendar.YEAR) != lastCheckCal.get(Calendar.YEAR) || todayCal.get(Calendar.DAY_OF_YEAR) != lastCheckCal.get(Calendar.DAY_OF_YEAR)) {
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
                int count = this.items.size();
                while (i < count) {
                    ChatMessageItem child = (ChatMessageItem) this.items.get(i);
                    child.commitLayout();
                    child.setPlaying(hasScaling);
                    i++;
                }
            } catch (Throwable th) {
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
            String displayed = new ChatMessageItem(this.listener, data, offset, 100, 0, this.fontNormal, null, this.avatarSize2, this.bubbleWidth, this.defaultIcon, false, this.chatManager, null, sendTime).getText();
            if (displayed != null && displayed.startsWith("/me")) {
                // "/me" messages are rebuilt as "<b>name</b>" followed by the action text
                String nameHtml = "<b>" + contactId + "</b>";
                ByteArrayBuffer builder = new ByteArrayBuffer(data.length + contactId.length() + 10);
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
            footerSkin = skinForOutgoing(flags);
            width = this.avatarSize2;
        } else if (flags == 2 || flags == 4 || flags == 0 || flags == 6) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = skinForOutgoing(flags);
            width = this.bottomLimit;
        } else if (flags == 3 || flags == 5 || flags == 1 || flags == 7) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = skinForOutgoing(flags);
            width = this.bottomLimit;
        } else if (flags == 8) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = skinForOutgoing(flags);
            width = this.bottomLimit;
        } else if (flags == 9) {
            sideSkin = skinForStatus(contactDisplayName, flags);
            footerSkin = skinForOutgoing(flags);
            width = this.bottomLimit;
        } else {
            sideSkin = this.bodyStyle;
            footerSkin = this.incomingPaint;
        }
        MessageParseListener messageParseListener = new MessageParseListener();
        messageParseListener.autoDownload = animate;
        messageParseListener.mode = relevance;
        messageParseListener.primaryPaint = sideSkin;
        messageParseListener.secondaryPaint = footerSkin;
        messageParseListener.tertiaryPaint = getLeftIcon(contactDisplayName, flags);
        messageParseListener.headerPaint = getRightIcon(contactDisplayName, flags);
        messageParseListener.footerPaint = getBackgroundForType(contactDisplayName, flags);
        messageParseListener.decorationPaint = skinForLabel(contactDisplayName, flags);
        messageParseListener.width = width;
        messageParseListener.fromHistory = followsSameSender;
        messageParseListener.timestamp = sendTime;
        messageParseListener.lastUpdate = timestamp;
        messageParseListener.type = flags;
        messageParseListener.sortTime = messageId;
        messageParseListener.statusTime = eventId;
        messageParseListener.sourceText = contactDisplayName;
        messageParseListener.messageText = sender;
        messageParseListener.failCount = senderColor;
        messageParseListener.silent = scrollToBottom;
        this.bubbleRenderer.parseWithHost(messageParseListener, body, offset, sideSkin, footerSkin, true, this.chatManager.getContact().getService());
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
                        int margin = first.getMessageType() != 100 && first.getMessageType() != 150 ? baseMargin : smallSpacing;
                        int shift = first.top - margin;
                        int size = this.items.size();
                        for (; i < size; i++) {
                            ((ContactBase) this.items.elementAt(i)).top -= shift;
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
                    if (item.getReplyTarget() != null) {
                        item.getReplyTarget().lastUpdate = timestamp;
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
            divider.setFlags(divider.getFlags() | 1);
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
                if (item.getMessageType() == 8 && (status == 1 || status == 5 || status == 9)) {
                    item.setPaints(this.headerBackground, outgoingSkinForItem(item), getBubbleBackground(item.getSender(), item), -1, this.bubbleWidth, this.defaultIcon);
                    item.updateDecorations(this.headerBackground, skinForLabel(null, status));
                    item.updateHighlight(getBubbleBackground(item.getSender(), item), item.getTextColorTheme(), item.getNoteColor());
                    viewUpdate = true;
                }
                if (!((item.getMessageType() == 100 || item.getMessageType() == 150) && (status == 1 || status == 5 || status == 8 || status == 9))) {
                    item.setType(status, true);
                    notifyCallback = true;
                }
                if (viewUpdate) {
                    updateItemTimestamp(messageId, item.getProgressMax(), item.getProgressMax());
                }
                if (viewUpdate) {
                    relayoutFrom(this.items.lastIndexOf(item), this.items);
                }
                if (!(item.getReplyTarget() == null || item.getReplyTarget().getWindow() == null)) {
                    item.getReplyTarget().getWindow().getMessageList().setMessageStatus(item.getReplyTarget().id, status);
                }
            }
        }
        if (notifyCallback) {
            refreshViewAsync();
        }
    }

    public void writeState(StringBuilder builder, boolean full) {
        int skipSeparator = 1;
        if (full) {
            builder.append('\u0001');
            StringUtils.appendLong(builder, this.createdTime);
            StringUtils.appendLong(builder, this.lastUpdateTime);
            int count = this.items.size();
            // a trailing item of type 10, and a date separator right before it, are not saved
            if (count > 0 && ((ChatMessageItem) this.items.elementAt(count - 1)).getMessageType() == 10) {
                count--;
                if (count <= 0 || !(this.items.elementAt(count - 1) instanceof DateSeparatorItem)) {
                    skipSeparator = 0;
                }
                if (skipSeparator != 0) {
                    count--;
                }
            }
            int historyCount = Math.min(count, 20);
            StringUtils.appendInt(builder, historyCount);
            for (int i = count - historyCount; i < count; i++) {
                ChatMessageItem item = (ChatMessageItem) this.items.elementAt(i);
                if (item instanceof DateSeparatorItem) {
                    builder.append('t');
                    StringUtils.appendLong(builder, ((DateSeparatorItem) item).mTimestamp);
                    item.serialize(builder);
                } else if (item == this.firstItem || item.getMessageType() == 10) {
                    builder.append('_');
                } else {
                    builder.append('m');
                    String def = null;
                    PendingEdit pendingEdit = findPendingEntry(item);
                    if (pendingEdit != null) {
                        def = item.getText();
                        item.setText(pendingEdit.text);
                    }
                    item.serialize(builder);
                    if (pendingEdit != null) {
                        item.setText(def);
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
            if (item != this.ignoredMessage && item.getMessageType() != 10 && item.getMessageType() != 11 && item.getMessageType() != 100 && item.getMessageType() != 150 && item.getMessageType() != 200) {
                return item;
            }
        }
        return null;
    }

    public boolean onMenuItemSelected(MenuItem item) {
        try {
            int editing;
            MessageWindowActivity activity = MessageWindowsActivity.getCurrentWindow();
            if (item.getItemId() == 3) {
                editing = 1;
            } else {
                editing = 0;
            }
            if (activity != null) {
                activity.getInputController().onContextItemChosen(true, editing != 0);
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
                            String text = this.activeItem.getText();
                            if (this.activeItem.hasAttachment() && this.activeItem.getLinkItem().GetInitialMediaUrl() != null) {
                                text = this.activeItem.getLinkItem().GetInitialMediaUrl();
                            } else if (this.activeItem.hasSingleAttachment() && this.activeItem.getAttachmentItem().IsURLRemoteImage() && this.activeItem.getAttachmentItem().GetOrigUrl() != null) {
                                text = this.activeItem.getAttachmentItem().GetOrigUrl();
                            }
                            if (text != null && text.length() > 0) {
                                ((ClipboardManager) TrillianApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
                            }
                        }
                    } catch (Throwable th) {
                    }
                    this.activeItem = null;
                    return true;
                case 3:
                    if (!(this.messagesView == null || activity == null || activity.messageWindow != this.chatManager)) {
                        activity.messageActionPanel.show(true, activity, this.activeItem);
                    }
                    return true;
                case 4:
                    try {
                        if (this.activeItem != null) {
                            String text = this.activeItem.getText();
                            if (text != null && text.length() > 0) {
                                ((ClipboardManager) TrillianApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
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
                        ((ClipboardManager) TrillianApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
                    }
                    clearSelection();
                    return true;
                }
                case 8: {
                    MessageContainer.ImageElement imageItem = this.activeItem.getAttachmentItem();
                    if (imageItem != null) {
                        final String filePath = imageItem.GetFileFullPath();
                        Runnable saveRequest = new Runnable() {
                            @Override
                            public void run() {
                                MediaFileCache.getInstance().saveMediaToPublicFolder(filePath, null);
                            }
                        };
                        final View activityParentView = this.messagesView;
                        String[] permissions;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions = new String[0];
                        } else {
                            permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                        }
                        ActivityBaseStuff.checkOrRequestPermissions((Activity) activityParentView.getContext(), permissions, MAX_TEXT_LENGTH, saveRequest, new Runnable() {
                            @Override
                            public void run() {
                                Snackbar snackbar = Snackbar.make(activityParentView, ResourceIds4.STORAGE_PERMISSION_DENIED, Snackbar.LENGTH_LONG).setAction(ThemeResources2.getInstance().getString2(ResourceIds4.OPEN_SETTINGS), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            StringUtils.openAppSettings(TrillianApplication.getInstance());
                                        } catch (Throwable th) {
                                        }
                                    }
                                });
                                ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setMaxLines(10);
                                snackbar.show();
                            }
                        });
                    }
                    return true;
                }
                case 9:
                    if (this.activeItem.getLinkItem() != null) {
                        MessageContainer.MediaServerObjectElement av = this.activeItem.getLinkItem();
                        final String fileName = av.GetFileFullPath();
                        final String caption = av.GetFileDisplayName();
                        Runnable saveRequest = new Runnable() {
                            @Override
                            public void run() {
                                MediaFileCache.getInstance().saveMediaToPublicFolder(fileName, caption);
                            }
                        };
                        Activity viewActivity = (Activity) this.messagesView.getContext();
                        final View activityParentView = this.messagesView;
                        String[] permissions;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions = new String[0];
                        } else {
                            permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                        }
                        ActivityBaseStuff.checkOrRequestPermissions(viewActivity, permissions, MAX_TEXT_LENGTH, saveRequest, new Runnable() {
                            @Override
                            public void run() {
                                Snackbar snackbar = Snackbar.make(activityParentView, ResourceIds4.STORAGE_PERMISSION_DENIED, Snackbar.LENGTH_LONG).setAction(ThemeResources2.getInstance().getString2(ResourceIds4.OPEN_SETTINGS), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            StringUtils.openAppSettings(TrillianApplication.getInstance());
                                        } catch (Throwable th) {
                                        }
                                    }
                                });
                                ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setMaxLines(10);
                                snackbar.show();
                            }
                        });
                    }
                    return true;
                case 10:
                    shareMessage(this.activeItem, true);
                    return true;
                case 11: {
                    MessageContainer.ImageElement imageItem = this.activeItem.getAttachmentItem();
                    if (imageItem != null) {
                        String contentUri = imageItem.GetFileFullPathWorldReadable();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(contentUri));
                        shareIntent.setType(StringUtils.getMimeType(contentUri));
                        this.messagesView.getContext().startActivity(Intent.createChooser(shareIntent, ThemeResources2.getInstance().getString2(ResourceIds4.SHARE_VIA)));
                    }
                    return true;
                }
                case 12: {
                    MessageContainer.MediaServerObjectElement mContentItem = this.activeItem.getLinkItem();
                    if (mContentItem != null) {
                        String contentUri = mContentItem.GetFileFullPathWorldReadable();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(contentUri));
                        shareIntent.setType(StringUtils.getMimeType(contentUri));
                        this.messagesView.getContext().startActivity(Intent.createChooser(shareIntent, ThemeResources2.getInstance().getString2(ResourceIds4.SHARE_VIA)));
                    }
                    return true;
                }
                case 13: {
                    final Activity viewActivity = (Activity) this.messagesView.getContext();
                    MessageContainer.ImageElement imageItem = this.activeItem.getAttachmentItem();
                    if (imageItem != null) {
                        StringUtils.shareFile(viewActivity, Uri.parse(imageItem.GetFileFullPathWorldReadable()));
                    }
                    MessageContainer.MediaServerObjectElement mContentItem = this.activeItem.getLinkItem();
                    if (mContentItem != null) {
                        StringUtils.shareFile(viewActivity, Uri.parse(mContentItem.GetFileFullPathWorldReadable()));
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
        final ChatMessageItem item = findItemByTime(timestamp);
        if (item != null && messageId == 1) {
            chatManager.addReactionItem(item, item.addReaction(emoji, profileId, counterpartyId), incoming);
            ActivityQueue.getInstance().post(() -> {
                relayoutItem(item);
                requestLayoutSafely();
            });
        }
    }
    private boolean firstLayout = true;
    private boolean contextMenuOpen;
    private boolean scrolledToEnd;
    private int offsetSample;

    public void buildContextMenu(Menu contextMenu) {
        // Sharing is off only when the feature is enabled and its value is 0. If the feature is
        // absent, sharing stays allowed.
        boolean allowShare = AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.media.sharing") && AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.media.sharing") == 0 ? false : true;
        Resources res = TrillianApplication.getAppContext().getResources();
        try {
            // DateSeparatorItem passes 100 in the constructor position where MessageParseListener
            // passes the message type, and items of types 100 and 150 get no menu at all.
            if (this.activeItem != null && this.activeItem.getMessageType() != 100 && this.activeItem.getMessageType() != 150) {
                boolean plainText;
                // plainText is true only for items with neither kind of attachment. Such items get
                // the copy entry and, if editable, the edit entry.
                if (this.activeItem.hasSingleAttachment() || this.activeItem.hasAttachment()) {
                    plainText = false;
                } else {
                    plainText = true;
                }
                boolean origLink = false;
                // A remote link counts only if a single remote attachment has a fallback URL, or
                // if a link attachment's URL starts with "http".
                if ((this.activeItem.hasSingleAttachment() && this.activeItem.getAttachmentItem().IsURLRemoteImage() && this.activeItem.getAttachmentItem().GetOrigUrl() != null) || (this.activeItem.hasAttachment() && this.activeItem.getLinkItem().GetInitialMediaUrl() != null && this.activeItem.getLinkItem().GetInitialMediaUrl().startsWith("http"))) {
                    origLink = true;
                }
                if (plainText) {
                    contextMenu.add(0, 2, 0, res.getString(ResourceIds4.ha));
                    if (canEditMessage(this.activeItem)) {
                        contextMenu.add(0, 3, 0, res.getString(ResourceIds4.ka));
                    }
                } else if (origLink) {
                    boolean trillianLink = false;
                    String safeUrl = null;
                    if (this.activeItem.hasAttachment()) {
                        safeUrl = this.activeItem.getLinkItem().GetInitialMediaUrl();
                    } else if (this.activeItem.hasSingleAttachment()) {
                        safeUrl = this.activeItem.getAttachmentItem().GetOrigUrl();
                    }
                    // The authentication check runs only on a non-empty URL. A link that needs
                    // authentication never gets the share-link entry.
                    if (safeUrl != null && safeUrl.length() > 0) {
                        trillianLink = MediaServerDownloader.WeKnowThatWeNeedToUseMediaAuthTokenToGetContent(safeUrl);
                    }
                    if (allowShare && !trillianLink) {
                        contextMenu.add(0, 2, 0, res.getString(ResourceIds4.ia));
                    }
                }
                if (allowShare) {
                    // The else branch covers a single attachment that is not loaded yet and still
                    // needs fetching; it uses the resolved file path. Every other case falls
                    // through to the link attachment's alternate URL.
                    if (!this.activeItem.hasSingleAttachment() || this.activeItem.getAttachmentItem().HasDownloadedImageObject(true) || !this.activeItem.getAttachmentItem().shouldFetch(true)) {
                        if (this.activeItem.hasAttachment() && this.activeItem.getLinkItem().HasDownloadedFileObject(true)) {
                            String path = this.activeItem.getLinkItem().GetFileFullPath();
                            // Entries are added only for non-null values that are not http or
                            // https, meaning a local path. The save and open ids differ by source
                            // (9/12 for links, 8/11 for attachments), while id 13 is shared.
                            if (!(path == null || path.startsWith("http://") || path.startsWith("https://"))) {
                                contextMenu.add(0, 9, 0, res.getString(ResourceIds4.ra));
                                contextMenu.add(0, 12, 0, res.getString(ResourceIds4.sa));
                                contextMenu.add(0, 13, 0, res.getString(ResourceIds4.pa));
                            }
                        }
                    } else {
                        String path = this.activeItem.getAttachmentItem().GetFileFullPath();
                        if (!(path == null || path.startsWith("http://") || path.startsWith("https://"))) {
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
        public void onMessage(final ContactBase contact, MessageContainer.MediaServerObjectElement item, final String text) {
            try {
                NewMessageBar.SendMessageHelper(text, MessageStore.this.chatManager, true, contact.id, 0);
            } catch (Throwable th) {
            }
        }

        @Override
        public void onContact(final ContactBase contact, MessageContainer.MediaServerObjectElement item) {
            try {
                final Vector messageList = MessageStore.this.getMessageList();
                // A completed item that matches the anchor bubble is treated as a pending tap. The
                // anchor is cleared first so the click fires only once, and an item that is no
                // longer in the list is silently dropped.
                if (MessageStore.this.anchorBubble == contact) {
                    MessageStore.this.anchorBubble = null;
                    int indexOfItem;
                    synchronized (messageList) {
                        indexOfItem = messageList.indexOf(contact);
                    }
                    if (indexOfItem >= 0) {
                        MessageStore.this.selectedIndex = indexOfItem;
                        MessageStore.this.handleClick();
                    }
                    return;
                }
                // Locks are taken in the order imageItems, then messageList. Any other code that
                // holds both must take them in the same order, or the two threads can deadlock.
                synchronized (MessageStore.this.imageItems) {
                    ChatMessageItem messageItem = (ChatMessageItem) contact;
                    // Only types 0 and 4 with media type 2 are queued, and only in batch mode.
                    // Every other item is ignored here.
                    if (MessageStore.this.batchMode && ((messageItem.getMessageType() == 4 || messageItem.getMessageType() == 0) && item.GetObjectType() == 2)) {
                        // When nothing is playing and the queue is empty, the item starts at once.
                        // Otherwise it waits in imageItems, and onRemoved plays it later.
                        if (MessageContainer.IsPlayingAnyMediaObject() || MessageStore.this.imageItems.size() > 0) {
                            synchronized (messageList) {
                                int indexOfItem = messageList.indexOf(contact);
                                int count = messageList.size();
                                // Queue this item only when no later item of the same media type follows it
                                boolean hasLaterMedia = false;
                                if (indexOfItem >= 0) {
                                    for (int i = indexOfItem + 1; i < count; i++) {
                                        ChatMessageItem nextItem = (ChatMessageItem) messageList.elementAt(i);
                                        if (nextItem.hasAttachment() && nextItem.getLinkItem().GetObjectType() == 2) {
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
                            item.PlayAudioOblect();
                        }
                    }
                }
            } catch (Throwable th) {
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
                                MessageStore.this.getViewCallback();
                                try {
                                    MessageStore.this.messagesView.invalidate();
                                } catch (Throwable th) {
                                }
                                if (count == 0 || count == 2) {
                                    try {
                                        MessageStore.this.getViewCallback();
                                    } catch (Throwable th) {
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
                    MessageStore.this.getViewCallback();
                    // Only redraw the item's area when it lies within the visible range
                    if (contact.top - 5 + contact.getType() + 5 >= top && contact.top - 5 <= bottom) {
                        try {
                            MessageStore.this.messagesView.postInvalidateOnAnimation(0, contact.top - 5, MessageStore.this.viewWidth, contact.getType() + 5);
                        } catch (Throwable th) {
                        }
                    }
                    if (count == 0 || count == 2) {
                        MessageStore.this.getViewCallback();
                    }
                }
            } catch (Throwable th) {
            }
        }

        @Override
        public void onStateChanged(final ContactBase contact, final int state) {
            try {
                // When backingList is set, the item is laid out again directly on the calling thread
                // and no view layout is posted.
                if (MessageStore.this.backingList != null) {
                    MessageStore.this.relayoutItem((ChatMessageItem) contact);
                    return;
                }
                // Without a backing list, the item's relayout is moved onto the main thread. The view
                // layout posted below runs after it only when both are posted to the same queue.
                if (StringUtils.isMainThread()) {
                    MessageStore.this.relayoutItem((ChatMessageItem) contact);
                } else {
                    ActivityQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MessageStore.this.relayoutItem((ChatMessageItem) contact);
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
                                } catch (Throwable th) {
                                }
                            }
                            try {
                                MessageStore.this.getViewCallback();
                            } catch (Throwable th) {
                            }
                            try {
                                MessageStore.this.getViewCallback();
                            } catch (Throwable th) {
                            }
                        }
                    });
                }
            } catch (Throwable th) {
            }
        }

        @Override
        public void onRemoved(ContactBase contact, MessageContainer.MediaServerObjectElement item) {
            try {
                synchronized (MessageStore.this.imageItems) {
                    // Items play in arrival order: each removal starts the oldest queued item.
                    // Nothing happens when the queue is empty or batch mode is off.
                    if (MessageStore.this.batchMode && MessageStore.this.imageItems.size() > 0) {
                        ChatMessageItem nextItem = (ChatMessageItem) MessageStore.this.imageItems.firstElement();
                        MessageStore.this.imageItems.remove(0);
                        nextItem.getLinkItem().PlayAudioOblect();
                    }
                }
            } catch (Throwable th) {
            }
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
            setAvailableWidth(MessageStore.this.viewWidth - (MessageStore.baseMargin * 2));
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
            // Compared in the default time zone.
            return todayCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR);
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
            if (todayCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR)) {
                this.mDateText = "<b>" + ThemeResources2.getInstance().getString2(ResourceIds4.hd) + "</b>";
            } else if (todayCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR) + 1) {
                this.mDateText = "<b>" + ThemeResources2.getInstance().getString2(ResourceIds4.id) + "</b>";
            } else if (todayCal.get(Calendar.YEAR) != messageCal.get(Calendar.YEAR)) {
                char[] order = android.text.format.DateFormat.getDateFormatOrder(TrillianApplication.getAppContext());
                // The pattern is day-first only when the user's date order starts with 'd'. An
                // empty or null order falls back to month-first.
                String skeleton = (order == null || order.length <= 0 || order[0] != 'd') ? "MMM d" : "d MMM";
                // For other years the text is the bold weekday plus a localised month, day and
                // year. The same-year branch below omits the year.
                this.mDateText = "<b>" + android.text.format.DateFormat.format("EEE", this.mTimestamp).toString() + "</b>, " + android.text.format.DateFormat.format(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton + ", yyyy"), this.mTimestamp).toString();
            } else {
                char[] order = android.text.format.DateFormat.getDateFormatOrder(TrillianApplication.getAppContext());
                String skeleton = (order == null || order.length <= 0 || order[0] != 'd') ? "MMM d" : "d MMM";
                this.mDateText = "<b>" + android.text.format.DateFormat.format("EEE", this.mTimestamp).toString() + "</b>, " + android.text.format.DateFormat.format(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), this.mTimestamp).toString();
            }
            // mDateText holds HTML, with bold tags around the weekday or the today/yesterday
            // label.
            super.setText(this.mDateText);
        }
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
        public MessageContainer getSink(HtmlTextParser.InsertAction actionType) {
            // The current item is finished and inserted in several cases: on an image or
            // media-server insert when no upload is pending, at the end of parsing if it has
            // content, or when its first segment is an image or media item and the action is not
            // an image update. Image and media segments therefore each end up in their own item.
            if (this.mCurrentItem != null && ((actionType == HtmlTextParser.InsertAction.AT_InsertImage && this.mCurrentItem.isLoaded()) || ((actionType == HtmlTextParser.InsertAction.AT_InsertMediaServerObject && this.mCurrentItem.isLoaded()) || ((!this.mCurrentItem.getContentLayout().IsEmpty() && actionType == HtmlTextParser.InsertAction.AT_OnCompleteParsing) || ((!this.mCurrentItem.getContentLayout().IsEmpty() && (this.mCurrentItem.getContentLayout().GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement) && actionType != HtmlTextParser.InsertAction.AT_UpdateImage) || (!this.mCurrentItem.getContentLayout().IsEmpty() && (this.mCurrentItem.getContentLayout().GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement) && actionType != HtmlTextParser.InsertAction.AT_UpdateImage)))))) {
                this.mCurrentItem.clearLayouts();
                this.mCurrentItem.updateDecorations(this.primaryPaint, this.decorationPaint);
                this.mCurrentItem.setTextPaints(MessageStore.this.skinForItem(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.outgoingSkinForItem(this.mCurrentItem), MessageStore.this.getBubbleBackground(this.mCurrentItem.getSender(), this.mCurrentItem));
                this.mCurrentItem.updateHighlight(MessageStore.this.getBubbleBackground(this.mCurrentItem.getSender(), this.mCurrentItem), this.mCurrentItem.getTextColorTheme(), this.mCurrentItem.getNoteColor());
                this.mCurrentItem.refreshLayout();
                this.mCurrentItem.setFormatted(true);
                this.mCurrentItem.setCompact(false);
                this.mCurrentItem.setAlignmentFlags(true);
                // lastResult keeps the value returned by insertMessage for the most recently
                // finished item.
                this.lastResult = MessageStore.this.insertMessage(this.mCurrentItem, this.fromHistory, this.timestamp, this.mode);
                if (this.type == 8 && !this.mCurrentItem.getContentLayout().IsEmpty()) {
                    boolean startsWithImage = this.mCurrentItem.getContentLayout().GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement;
                }
                // An item that downloads by itself starts its media at once in a shown list (as
                // prepareLatestMessages does for the latest ones when the list is shown).
                if (this.mCurrentItem.isAutoDownload() && MessageStore.this.attached && this.mCurrentItem.isScrolling()) {
                    this.mCurrentItem.invalidate();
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
                this.mCurrentItem.receivedTime = this.sortTime;
                this.mCurrentItem.messageTime = this.timestamp;
                this.mCurrentItem.lastUpdate = this.lastUpdate;
                this.mCurrentItem.setMarked(this.failCount > 0);
                this.mCurrentItem.setSortTime(this.statusTime);
                this.mCurrentItem.setRecipient(this.messageText);
                this.mCurrentItem.updateTexts(MessageStore.this.getLeftIconFor(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.getMessageBackground(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.getFrameBackground(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.getRightIconFor(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.getStatusBackground(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.dividerSkin.getColor());
                this.mCurrentItem.updateDecorations(this.primaryPaint, this.decorationPaint);
                this.mCurrentItem.setTextPaints(MessageStore.this.skinForItem(this.mCurrentItem.getSender(), this.mCurrentItem), MessageStore.this.outgoingSkinForItem(this.mCurrentItem), MessageStore.this.getBubbleBackground(this.mCurrentItem.getSender(), this.mCurrentItem));
                this.mCurrentItem.updateHighlight(MessageStore.this.getBubbleBackground(this.mCurrentItem.getSender(), this.mCurrentItem), this.mCurrentItem.getTextColorTheme(), this.mCurrentItem.getNoteColor());
                this.mCurrentItem.setAutoDownloadFlag(this.autoDownload);
                // In batch mode every new item's content layout starts compact.
                if (MessageStore.this.batchMode) {
                    this.mCurrentItem.getContentLayout().ForceStartingUIPreparationsForEmoticonsOnly(true);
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

    /** Set while a run of addMessage calls is in progress; endBatch ends it. */
    public boolean batchUpdate;
    private boolean mediaFilesAutoPlay;

    /** Ends a run of addMessage calls and lays the list out once. */
    public void endBatch() {
        batchUpdate = false;
        refreshLayout();
    }

    /** The text paint of outgoing bubbles (type 8). */
    public StyledTextPaint GetBubbleOutgoingTextFont() {
        return skinForType(8);
    }

    /** The text paint of incoming bubbles. */
    public StyledTextPaint GetBubbleIncomingTextFont() {
        return skinForType(0);
    }

    public void SetMediaFilesAutoPlayFeature(boolean value) {
        mediaFilesAutoPlay = value;
    }

    /** The oldest message shown: the first item after the list's header item, or null. */
    public final ChatMessageItem getFirstItem() {
        synchronized (items) {
            return getMessageAt(!items.isEmpty() && items.firstElement() == firstItem ? 1 : 0, items);
        }
    }
}
