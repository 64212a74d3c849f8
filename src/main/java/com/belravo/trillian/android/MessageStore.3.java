package com.belravo.trillian.android;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Transformation;

import java.text.DateFormat;
import java.util.Vector;

/**
 * Holds the paints, color palettes and scroll/selection state used to draw message bubbles. It
 * also acts as the context-menu listener for any view it is registered on.
 */
abstract class MessageStore implements View.OnCreateContextMenuListener {
    /**
     * These spacing values are static and mutable, so a change made through any instance applies
     * to all of them.
     */
    private static int defaultPadding = 10;
    private static int defaultSpacing = 20;
    private static int baseMargin = 0;
    private static int smallSpacing = 5;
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
    private float mScrollOffsetStart;
    private float mScrollOffsetEnd;
    private int cachedWidth;
    private int cachedHeight;
    private StyledTextPaint incomingBackground;
    private int cachedOffsetA;
    private StyledTextPaint incomingPaint;
    private int bubbleStyle;
    private StyledTextPaint headerBackground;
    private StyledTextPaint fallbackIcon;
    private StyledTextPaint fallbackAltIcon;
    private StyledTextPaint dateStyle;
    private boolean autoScroll3 = true;
    /**
     * Index fields start at -1, which is below any list position.
     */
    private int selectedIndex = -1;
    /**
     * Both timestamps start at construction time, in milliseconds.
     */
    private long createdTime = System.currentTimeMillis();
    private long lastUpdateTime = System.currentTimeMillis();
    private long flingStart = 0;
    private String lastQuery = null;
    private int anchorPosition = 0;
    private float fontScale = 0.0f;
    /**
     * Like the down arrow below, this is fetched from platform resources while the object is
     * constructed. The cast fails if the drawable is not a BitmapDrawable.
     */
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
    private int activeIndex = -1;

    private final int bubbleMargin;
    private final int avatarWidth;
    private final int avatarHeight;
    private final int avatarSize;
    private final int errorType;
    private final int editedType;
    private final int innerPadding;
    private final int headerType;
    private final int footerType;
    private final int headerHeight;
    private final int footerHeight;
    private final int groupType;
    private final int avatarType;
    private final int cornerRadius;

    private boolean hasPendingSkin;
    private boolean hasFocus;
    private boolean flinging;
    private boolean hasDrag;
    private DateFormat timeFormat;
    private boolean hasPendingUpdate;
    private Vector itemList;
    private boolean clickPending;
    private boolean isLocked;
    private int firstVisibleIndex;
    private boolean mLongPressed;
    private int lastSendType;
    private boolean autoScrollEnabled;
    private int contentHeight;
    private HtmlTextParser bubbleRenderer;
    private boolean batchMode;
    private Vector imageItems;
    private OvershootSlideAnimation slideAnimation;
    private Transformation transformation;
    private boolean animating;
    private RectF animRect;
    private Vector mSelectedBubbles;
    private Vector leftIcons;
    private Vector visibleItems;
    private Vector pendingItems;
    private Vector animatingItems;
    private boolean bottomAnchored;
    private boolean hasChanged;
    private boolean attached;
    private Vector changedItems;
    private MessageWindows.MessageWindow chatManager;
    private boolean isTablet;
    private int bottomLimit;
    private ChatMessageItem ignoredMessage;
    private ChatMessageItem firstItem;
    /**
     * Assigned once when the class loads, from the shared request-code counter, so all instances
     * see the same value.
     */
    private static final int CHAT_HEIGHT_TYPE = ActivityQueue.nextRequestCode();
    private static int avatarHeight2 = 15;
    private static int avatarWidth2 = 15;
    /**
     * Loaded when the class is initialized, so the application instance and its resources must
     * exist before MessageStore is first touched. The cast throws ClassCastException if the
     * drawable is not a BitmapDrawable.
     */
    private static Bitmap defaultAvatarBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(ResourceIds.defaultAvatar)).getBitmap();
    private static SpinAnimation spinAnimation = new SpinAnimation();
    /**
     * Colors are stored as signed ARGB ints. darkPalette feeds mSelectedBubbles and bubbleColors
     * feeds the other four lists, and both are used only in the light theme.
     */
    private static int[] darkPalette = new int[]{-14406835, -14398159, -12628700, -14401715, -11721665, -13939420, -11718364, -13556659, -11721685, -11712988, -14398138, -12180403};
    private static int[] bubbleColors = new int[]{-6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050, -6580560, -5204578, -5199723, -6967128, -5728848};
    public static final boolean DEBUG_LAYOUT;
    private static boolean pendingRefresh;
    private static final int MAX_TEXT_LENGTH;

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
        // avatarHeight2 is static, so the reduction applies to every instance. Each call also
        // subtracts again from whatever the previous call left. For example, bounds 10 px high for
        // "a" and 13 px for "y" take it from 15 to 12 on the first call.
        avatarHeight2 -= descenderGlyphBounds.bottom - descenderGlyphBounds.top - (shortGlyphBounds.bottom - shortGlyphBounds.top);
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
            if(activity == null || activity.messageList.isHidden()) {
                return false;
            }

            // A measured width of 100 px or less is treated as not yet laid out. Otherwise the
            // limit is the list width minus padding on both sides. For example, a width of 720
            // with bubblePadding 16 gives 720 - 2 × 16 = 688.
            if(activity.messageList.getMeasuredWidth() > 100) {
                this.bottomLimit = activity.messageList.getMeasuredWidth() - ChatMessageItem.bubblePadding * 2;
                // False records that a real measurement was taken. Only the true case lets the
                // fallback below apply.
                this.autoScroll3 = false;
            } else {
                this.autoScroll3 = true;
            }

            // The fallback is used only while no positive limit exists, so an earlier measured
            // limit survives a later small measurement. The cast truncates, so a fallbackWidth of
            // 601 gives 480.
            if(this.autoScroll3 && this.bottomLimit <= 0) {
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
            item.setTimestamp(timestamp);
            // Text is rewritten only when it differs, so an unchanged message keeps its current
            // displayed text.
            if(!StringUtils.stringsEqual(item.getDisplayedText(), text)) {
                item.setText2(text);
            }

            // The item leaves this store's list, and layout is then requested so the view reflects
            // the removal.
            removeItem(item);
            this.requestLayoutSafely();

            // The raw Vector is cast to ChatMessageItem elements, so any other element type throws
            // ClassCastException here. Every entry with the same id is updated and notified, so
            // duplicates each raise their own notification.
            for(ChatMessageItem message : (Vector<ChatMessageItem>) this.chatManager.getMessages()) {
                if(message.messageId == messageId && !StringUtils.stringsEqual(message.getDisplayedText(), text)) {
                    message.setText2(text);
                    // Passes the current session readiness and the message's failed state along
                    // with its raw text.
                    MessageWindows.getInstance().notifyUnreadChanged(null, message, this.chatManager, message.getRawText(), TrillianAPI.GetInstance().IsSessionReady(), false, false, message.isFailed(), true);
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
}
