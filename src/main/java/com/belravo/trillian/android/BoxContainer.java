/*
 * Lays out a flat list of drawable elements into wrapped lines on an Android Canvas and keeps a
 * cursor and a selection over that list. The container and its inner Cursor share one Vector;
 * every edit made through the Cursor (insert, replace, remove) ends in ReCalculatePositions, which
 * wraps elements at maxLineWidth_ and merges or splits them through their JoinElements and
 * BreakElement hooks. That pass writes each element's y_, line width and line height, and can
 * mirror the vertical order for down-to-up rendering. Draw and the cursor moves then read those
 * stored positions. No layout happens until SetMaxLineWidth has set a positive width.
 */
package com.belravo.trillian.android;

import android.graphics.Canvas;

import java.util.Vector;

/**
 * Subclasses supply the cursor drawing for the end position and the ContainerElementContext. Each
 * edit and each recalculation request calls GetDefaultContainerElementContext again to get that
 * context.
 */
public abstract class BoxContainer
{   

    public BoxContainer()
    {
    }
     
    /**
     * Widths of zero or less are ignored, so the previous layout stays. Otherwise every element
     * has its temporary state reset and is told the new width, and then the whole list is laid out
     * again from index 0.
     */
    public void SetMaxLineWidth(int maxLineWidth)
    {
        if (maxLineWidth <= 0)
            return;

        // The field must be set before the loop because ReCalculatePositions returns at once while
        // maxLineWidth_ is not positive. Lines whose start element still records an older width
        // fail the early-stop check there, so they are wrapped again.
        maxLineWidth_ = Math.max(maxLineWidth, 0);
        int count = GetCursor().GetElementsCount();
        for (int i = 0; i < count; i++)
        {
            ContainerElement elem = GetCursor().GetElementAtIndex(i);
            elem.ResetTemporaryStates();
            elem.OnSetMaxLineWidth(maxLineWidth_);
        }
        GetCursor().RecalculateAtIndex(0);
        maxLineWidth_ = maxLineWidth;
    }

    public int GetMaxLineWidth()
    {
        return maxLineWidth_;
    }

    /**
     * Only stores the flag. Stored positions are mirrored only at the end of the next
     * ReCalculatePositions, and Cursor.Move reads the flag on each call to swap up and down.
     */
    public final void SetDownToUpLineRendering(boolean downToUpRendering)
    {
        downToUpRendering_ = downToUpRendering;
    }

    /**
     * Bottom edge of the content: y_ plus maxHeight_ of the line-bottom element, skipping elements
     * that carry any zero-width flag. For example, a final line at y_ 40 with height 20 gives 60.
     * An empty list gives 0, and so does any exception.
     */
    public int GetContentHeight()
    {
        int contentHeight = 0;
        try
        {
            // height is taken from the last line that has no zero width flags
            if (!elements_.isEmpty())
            {
                // After FlipDownToUp the first line lies lowest, so the bottom edge is found by
                // scanning from the front instead of from the back.
                if (downToUpRendering_)
                {
                    for (int i = 0; i < elements_.size(); i++)
                    {
                        if ( !(elements_.elementAt(i).HasZeroWidthFlags()) )
                        {
                            contentHeight = elements_.elementAt(i).y_ +
                                elements_.elementAt(i).maxHeight_;
                            break;
                        }
                    }
                }
                else
                {
                    for (int i = elements_.size() - 1; i >= 0; i--)
                    {
                        if ( !(elements_.elementAt(i).HasZeroWidthFlags()) )
                        {
                            contentHeight = elements_.elementAt(i).y_ +
                                elements_.elementAt(i).maxHeight_;
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable th)
        {
            return 0;
        }
        return contentHeight;
    }

    public int GetContentWidth()
    {
        int contentWidth = 0;

        int maxLineWidth = 0, curLineWidth = 0;
        try
        {

            int count = GetCursor().GetElementsCount();
            for (int i = 0; i < count; i++)
            {
                ContainerElement elem = GetCursor().GetElementAtIndex(i);

                // A new line starts here, so the width gathered for the previous line is folded
                // into the maximum before counting restarts.
                if (elem.lineCurrentFillWidth_ == 0)
                {
                    maxLineWidth = Math.max(maxLineWidth, curLineWidth);
                    curLineWidth = 0;
                }

                // A line-break element counts only the width filled before it, not the line width
                // stored on it.
                if (!elem.IsLineBreakElement())
                    curLineWidth = elem.lineWidth_;
                else
                    curLineWidth = elem.lineCurrentFillWidth_;
            }
        }
        catch (Throwable th)
        {
        }


        contentWidth = Math.max(maxLineWidth, curLineWidth);
        
        contentWidth = Math.min(contentWidth, maxLineWidth_);
      

        return contentWidth;
    }
    
    /**
     * Returns 1 if any element reports right-to-left, otherwise 0. Draw(Canvas) uses this to pick
     * right alignment.
     */
    public final int GetRTLType()
    {
        int count = GetCursor().GetElementsCount();
        for (int i = count - 1; i >= 0; i--)
        {
            ContainerElement elem = GetCursor().GetElementAtIndex(i);
            if (elem.IsRTLElement())
                return 1;
        }
        return 0;
    }


    protected ContainerElement GetLastElement()
    {
        return elements_.isEmpty() ? null : elements_.lastElement();
    }

    public boolean IsEmpty()
    {
        return elements_.isEmpty();
    }

    /**
     * Clears the list and puts the cursor at index 0. With an empty list the direction scan in
     * SetCursorToElement does nothing. No recalculation runs, and the selection anchor is left as
     * it was.
     */
    public void RemoveAllElements()
    {
        elements_.removeAllElements();
        cursor_.SetCursorToElement(0, false, -1);
    }

    /**
     * The single Cursor, built over this container's element Vector.
     */
    protected Cursor GetCursor()
    {
        return cursor_;
    }
 
    /**
     * Layer selectors. In this class only LAYERS_TO_DRAW_ONLY_MAIN is referenced, as the default
     * of GetPreferredLayerToDraw.
     */
    public final static int LAYERS_TO_DRAW_ALL           = 0;
    public final static int LAYERS_TO_DRAW_ONLY_MAIN     = 1;
    public final static int LAYERS_TO_DRAW_ONLY_ANIMATION= 2;

    /**
     * Styles for Draw(Canvas, int). Any value not listed falls into the plain branch, which draws
     * at stored positions.
     */
    public final static int DS_DEFAULT = 0;
    public final static int DS_HCENTER = 1;
    public final static int DS_HCENTER_FOR_ONE_LINE_ONLY = 2;
    public final static int DS_RIGHT_ALIGN = 3;

    /**
     * Called by Cursor.DrawCursor when the cursor sits past the last element, where there is no
     * element to draw it.
     */
    abstract protected void DrawCursorAtTheEnd(Canvas g);

    /**
     * Draws all elements using the style's horizontal offsets. Any exception ends drawing
     * silently.
     */
    public void Draw(Canvas g, int drawStyle)
    {
        try
        {
            if (drawStyle == DS_RIGHT_ALIGN)
            {
                // Right alignment: each element is shifted by the content width minus its line
                // width. For example, content width 100 and a line of 60 gives an offset of 40.
                // The shift is undone after each element, so every element starts from the same
                // canvas origin.
                int elemSize = elements_.size();
                int width = GetContentWidth();

                for (int i = 0; i < elemSize; i++)
                {
                    ContainerElement elem = elements_.elementAt(i);
                    int offset = width - elem.lineWidth_;
                    g.translate(offset,0);
                    elem.Draw(g);
                    g.translate(-offset,0);
                }
            }
            else if (drawStyle == DS_HCENTER)
            {
                // Centering uses the configured maximum line width, not the content width. The
                // offset changes only when an element's lineWidth_ differs from the previous
                // element's, so consecutive lines of equal width keep the same translation.
                int oldY = 0;
                if (downToUpRendering_)
                    oldY = GetContentHeight();

                int lastLineWidth = -1;
                int tmpOffset = 0;
                int nEnElements = elements_.size();
                int maxWidth = GetMaxLineWidth();
                for (int i = 0; i < nEnElements; i++)
                {
                    ContainerElement elem = elements_.elementAt(i);
                    if (lastLineWidth != elem.lineWidth_)
                    {
                        lastLineWidth = elem.lineWidth_;
                        // undo the offset of the previous line
                        g.translate(-tmpOffset, 0);
                        // Half the free space, never negative. For example, a max of 200 and a
                        // line of 150 gives an offset of 25.
                        tmpOffset = Math.max(0, maxWidth - lastLineWidth);
                        tmpOffset /= 2;
                        g.translate(tmpOffset, 0);
                    }

                    // In down-to-up mode y_ is replaced for this one draw by its mirror within the
                    // content height, then restored, so the stored layout stays unchanged.
                    int oldY2 = elem.y_;
                    if (downToUpRendering_)
                        elem.y_ = oldY - oldY2 - elem.GetHeight();

                    elem.Draw(g);
                    if (downToUpRendering_)
                        elem.y_ = oldY2;

                }
                // undo the offset of the last line
                g.translate(-tmpOffset, 0);
            }
            else if (drawStyle == DS_HCENTER_FOR_ONE_LINE_ONLY)
            {
                // Multiple lines are detected by the first and last elements having different y_.
                // Those draw uncentered; a single line, or fewer than two elements, is centered.
                if ((elements_.size() >= 2) &&
                    (elements_.firstElement().y_ != elements_.lastElement().y_))
                {
                    Draw(g, DS_DEFAULT);
                }
                else
                {
                    Draw(g, DS_HCENTER);
                }
            }
            else
            {
                int cnt = elements_.size();
                for (int i = 0; i < cnt; i++)
                {
                    elements_.elementAt(i).Draw(g);
                }
            }

        }
        catch (Throwable th)
        {
        }
    }

    /**
     * Right-aligns when any element is right-to-left, otherwise draws at stored positions.
     */
    public void Draw(Canvas g)
    {
        int rType = GetRTLType();
        if(rType == 1)
            Draw(g, DS_RIGHT_ALIGN);
        else 
            Draw(g, DS_DEFAULT);
    }

    /**
     * Mirrors every y_ so the first line ends up at the bottom, using d = bottom of the last line.
     * Example: lines at y 0 and y 25, each 20 high, give d = 45; they move to 25 and 0. The
     * first.y_ < last.y_ check makes a second call leave an already mirrored layout alone.
     */
    private final void FlipDownToUp()
    {
        if (!downToUpRendering_)
            return;

        if (elements_.size() < 2)
            return;

        ContainerElement first = null, last = null;

        int cnt = elements_.size();

        // Elements with a negative fill width are still unplaced, so they are skipped when picking
        // the reference first and last lines.
        for (int i = 0; i < cnt; i++)
        {
            first = elements_.elementAt(i);
            if (first.lineCurrentFillWidth_ >= 0)
                break;
        }

        for (int i = cnt - 1; i >= 0; i--)
        {
            last = elements_.elementAt(i);
            if (last.lineCurrentFillWidth_ >= 0)
                break;
        }
        
        if (first.y_ < last.y_)
        {
            int d = last.y_ + last.maxHeight_;
            for (int i = 0; i < cnt; i++)
            {
                ContainerElement elem = elements_.elementAt(i);
                elem.y_ = d - elem.y_ - elem.maxHeight_;
            }
        }
    }

    /**
     * Inverse of FlipDownToUp with the same formula, d being the bottom of the first line, which
     * lies lowest here; it acts only when the first line lies below the last one.
     */
    private final void FlipUpToDown()
    {
        if (!downToUpRendering_)
            return;
        if (elements_.size() < 2)
            return;

        ContainerElement first = null, last = null;

        int cnt = elements_.size();

        // The reference elements are chosen as in FlipDownToUp, skipping those with a negative
        // fill width.
        for (int i = 0; i < cnt; i++)
        {
            first = elements_.elementAt(i);
            if (first.lineCurrentFillWidth_ >= 0)
                break;
        }

        for (int i = cnt - 1; i >= 0; i--)
        {
            last = elements_.elementAt(i);
            if (last.lineCurrentFillWidth_ >= 0)
                break;
        }

        if (first.y_ > last.y_)
        {
            int d = first.y_ + first.maxHeight_;
            for (int i = 0; i < cnt; i++)
            {
                ContainerElement elem = elements_.elementAt(i);
                elem.y_ = d - elem.y_ - elem.maxHeight_;
            }
        }        
    }


    /**
     * Per-pass callbacks for ReCalculatePositions. Init runs at each line start.
     * EnumElementsFromCurrentLine runs for each element placed on the line.
     * FinalizeElementsFromCurrentLine receives the context when the line is completed.
     * GetElementLineSpacingForNextLine adds space after each line whose height is above zero.
     */
    protected static abstract class ContainerElementContext
    {
        protected abstract void Init();

        protected abstract void EnumElementsFromCurrentLine(ContainerElement elem);

        protected abstract int GetElementLineSpacingForNextLine();
    }


    /**
     * Base for items in the container. The protected layout fields are written by
     * ReCalculatePositions, and most hooks default to no-ops or to "not handled" answers.
     */
    protected static abstract class ContainerElement
    {
        
        /**
         * One instance, focusAfterBreak_, is reused. The container sets onRestElement to true
         * before each BreakElement call and reads it afterwards to decide whether the cursor moves
         * onto the split-off part.
         */
        static final class FocusAfterBreak
        {
            // true when the rest element created by the break should get
            // the cursor
            boolean onRestElement;
        }

        protected abstract void Draw(Canvas g);

        protected abstract void DrawCursor(Canvas g, int offset);

        protected abstract void DrawSelection(Canvas g, int cursorOffset,
            boolean first, boolean last);

        protected abstract void OnReleaseLocalResources();
        
        /**
         * Top of this element's line after layout; every element on a line gets the same value.
         */
        protected int y_;
        protected int lineWidth_;	// line total width
        /**
         * -1 marks an element not yet placed or invalidated by an edit. 0 marks the first element
         * of a line, which ReCalculatePositions and GetContentWidth rely on.
         */
        protected int lineCurrentFillWidth_ = -1;	// from left up to this element line total width
        /**
         * Height of the tallest element on this element's line, copied to every element of the
         * line.
         */
        protected int maxHeight_;
        /**
         * Width limit in force when this element was last laid out, compared in the early-stop
         * check of ReCalculatePositions.
         */
        protected int maxLineWidth_;

        
        /**
         * Bit set of ZWF_ reasons. Any set bit makes GetContentHeight skip the element.
         */
        protected int zeroWidthFlags_;
        public final static int ZWF_Reason_MakeNLine = 0x0001;
        public final static int ZWF_Reason_RemoveLeadingSpaces = 0x0002;
        public final static int ZWF_Reason_RemoveAllSpaces  = 0x0004;
       

        /**
         * Sets or clears only the given bits and leaves the others untouched.
         */
        protected void SetZeroWidthFlag(boolean set, int flag)
        {
            if (set)
                zeroWidthFlags_ |= flag;
            else
                zeroWidthFlags_ &= ~flag;
        }

        protected boolean HasZeroWidthFlags()
        {
            return (zeroWidthFlags_ != 0);
        }

        /**
         * True when any bit of the given mask is set, so a mask of several flags matches if just
         * one is present.
         */
        protected boolean HasZeroWidthFlag(int flag)
        {
            return ( (flag & zeroWidthFlags_) != 0);
        }

        protected int GetPreferredLayerToDraw()
        {
            return LAYERS_TO_DRAW_ONLY_MAIN;
        }

        protected void AppendDataToXML(StringBuilder stringBuilder)
        {
        }

        protected void InitializeWithData(String data, int [] dataNumbers, int version)
        {
        }

        protected abstract int GetHeight();

        protected abstract int GetWidth();

        /**
         * Called by the Cursor when it lands on this element. direction is -1 or 1,
         * previousElement is the element skipped just before (or null), and atEnd is true when
         * this is the last element in the list.
         */
        protected void OnSetCursor(int direction, int cursorX, ContainerElement previousElement, boolean atEnd)
        {
        }


        /**
         * Non-focusable elements are passed over by cursor moves unless tab navigation or
         * allowNonFocus is requested.
         */
        protected boolean IsFocusable()
        {
            return true;
        }

        /**
         * Called once for each element in each layout pass, after lineCurrentFillWidth_ is set and
         * before GetWidth is read, so the width may depend on the fill position.
         */
        protected void EnumElementsFirstInit(int maxLineWidth)
        {
        }
        
        // helper for inserting a new element into the container
        // return:
        //      null => 'newItem' is inserted at the cursor
        //      this => 'newItem' was taken over by this element
        //      otherwise => 'newItem' and the returned element are inserted
        //                   after this element
        protected ContainerElement OnInsertNewElement(ContainerElement newItem)
        {
            // The default null makes the container insert the new element as a separate item at
            // the cursor.
            return null;
        }

        /**
         * Returning true means the element handled the deletion itself and stays. On false,
         * RemoveElementLogic acts on the element before the cursor instead.
         */
        protected boolean OnRemoveElementAtCursor()
        {
            return false;
        }

        /**
         * Returning false makes RemoveElementLogic remove this element from the list entirely.
         */
        protected boolean OnRemoveElementBeforeCursor()
        {
            return false;
        }

        
        public void PrepareForUIRendering()
        {
        }

        protected boolean IsRTLElement()
        {
            return false;
        }

        // returns true when 'this' has taken over the data of 'next';
        // cursorAtEndOfJoin - true if the cursor was on 'this' element
        protected boolean JoinElements(ContainerElement next, boolean cursorAtEndOfJoin)
        {
            // The default never merges, so neighbours stay separate. On true the container removes
            // 'next' from the list and fixes the cursor index.
            return false;
        }

        protected void OnSetCursorPrecisePosition(int x)
        {
        }

        /**
         * True lets an overflowing element that is not first on its line split in place. Otherwise
         * it is moved whole to the next line.
         */
        protected boolean PreferBreak()
        {
            return false;
        }

        /**
         * Receives the line limit and the space left on the current line before this element. It
         * returns the split-off rest, which is inserted right after this element, or null to keep
         * the element whole.
         */
        protected ContainerElement BreakElement(final int maxLineWidth, int startingLineWidth, FocusAfterBreak focusAfterBreak)
        {
            return null;
        }

        /**
         * In this class this only changes how GetContentWidth measures the element's line.
         */
        protected boolean IsLineBreakElement()
        {
            return false;
        }

        // returns true when the cursor should move to another element
        protected boolean MoveCursor(int nHorizontal, int nVertical, boolean atEnd)
        {
            // The default always hands the move to a neighbouring element.
            return true;
        }

        /**
         * Horizontal caret position used as the target column for up and down moves; it is
         * compared against fill widths.
         */
        protected int GetCursorX()
        {
            return 0;
        }

        /**
         * The default groups only the focused element itself. Overrides can widen the run of
         * neighbours that DrawCursor draws the cursor on.
         */
        protected boolean IsPartOfFocusedElements(int cursorOffset,
            ContainerElement focusedElem)
        {
            return this == focusedElem;
        }
 
        protected void FinalizeElementsFromCurrentLine(ContainerElementContext ctx)
        {
        }

        /**
         * Called from SetMaxLineWidth before OnSetMaxLineWidth, for every element.
         */
        protected void ResetTemporaryStates()
        {
        }

        protected void OnSetMaxLineWidth(int width)
        {
        }

        /**
         * direction is 1 when the anchor lies before the cursor, otherwise -1. A null result adds
         * nothing to the selection text.
         */
        protected String GetCurrentSelectionText(int direction)
        {
            return null;
        }

        protected void CancelSelection()
        {
        }

        protected void StartSelection()
        {
        }
    }
    
 

    /**
     * Called by the Cursor editing methods with the index of the affected element, before the
     * layout is recalculated.
     */
    protected void OnElementChangeEvent(int elementIdx)
    {
    }

    // recalculate positions from the line containing 'startElemIndex', new curElem is returned
    // when flip is false, recalculation stops at the first unchanged line start
    private ContainerElement ReCalculatePositions(int startElemIndex, ContainerElementContext ctx, ContainerElement curElem, boolean flip)
    {

        // The pass is skipped while the width is unset or recalculation is paused, and curElem is
        // returned unchanged.
        if (maxLineWidth_ <= 0 || stopCallingReCalculatePositions_)
        {
            return curElem;
        }

        // prevent recursive call
        if (inReCalculatePositionsCall_)
        {
            return curElem;
        }

        try
        {
            inReCalculatePositionsCall_ = true;

            if (elements_.isEmpty())
            {
                // Even an empty list notifies listeners that the layout was recalculated.
                OnAfterRecalculateLayout();
                return curElem;
            }


            // Positions are turned back to top-down first, so all y arithmetic below runs
            // top-down; FlipDownToUp restores them at each exit.
            FlipUpToDown();

            int elemSize = elements_.size();

            // begin before new line position, if is possible
            int i = Math.max(Math.min(startElemIndex, elements_.size() - 1) - 1, 0);
            while (i >= 0)
            {
                ContainerElement elem = elements_.elementAt(i);
                // new line reached
                if (elem.lineCurrentFillWidth_ == 0 || i == 0)
                {
                    // Invalidating the line start keeps the early-stop check from firing on the
                    // very line being rebuilt.
                    elem.lineCurrentFillWidth_ = -1;
                    break;
                }
                i--;
            }
            // adjust starting 'y' coordinate
            int y = (i == 0) ? 0 : elements_.elementAt(i).y_;
            // Top of the last line with height, used to stack empty lines.
            int prevY = 0;

            int lineWidth;

            ContainerElement modifiedElem = curElem;

            while (i < elemSize)
            {
                // line start reached
                int lineStartIndex = i;
                ContainerElement lineElem = elements_.elementAt(i);

                // A line start already laid out at the current width means the rest is unchanged
                // apart from a vertical shift. Every remaining element is moved by the difference.
                // For example, an old y of 60 and a new y of 40 shifts all the rest by -20.
                // Passing flip true turns this shortcut off.
                if (!flip && lineElem.lineCurrentFillWidth_ == 0 && lineElem.maxLineWidth_ == maxLineWidth_)
                {
                    int yOffset = y - lineElem.y_;
                    if (yOffset != 0)
                    {
                        while (i < elemSize)
                        {
                            elements_.elementAt(i).y_ += yOffset;
                            i++;
                        }
                    }
                    FlipDownToUp();
                    OnAfterRecalculateLayout();
                    return modifiedElem;
                }

                // Each line starts with a fresh context and an empty height and width, collected
                // on the first element of the line.
                ctx.Init();
                lineElem.maxHeight_ = 0;
                lineElem.lineWidth_ = 0;
                lineElem.maxLineWidth_ = maxLineWidth_;

                // reset line width
                lineWidth = 0;

                ContainerElement prevElem = null;

                // Consumes elements until the line is full. Fitting elements continue the loop,
                // and the element that fills or breaks the line ends it.
                for ( ; i < elemSize; )
                {
                    ContainerElement elem = elements_.elementAt(i);
                    elem.maxLineWidth_ = maxLineWidth_;

                    // join phase
                    if (prevElem != null)
                    {
                        // cursorAtEndOfJoin is true when the cursor is on prevElem. After a merge
                        // the absorbed element is removed, the cursor index moves down when it lay
                        // at or after that slot, and i steps back so the merged element is
                        // measured again below.
                        if ( prevElem.JoinElements(elem, (i - 1) == cursor_.elementPosition_))
                        {
                            lineWidth -= (prevElem.GetWidth() - elem.GetWidth());
                            lineElem.lineWidth_ -= (prevElem.GetWidth() - elem.GetWidth());
                            
                            if (elem == modifiedElem)
                                modifiedElem = prevElem;
                            elements_.removeElementAt(i);
                            --elemSize;
                            if (cursor_.elementPosition_ >= i)
                                --cursor_.elementPosition_;
                            --i;

                            elem = prevElem;
                        }
                    }
                    prevElem = elem;

                    // Fill width is the line width before this element, so the first element of
                    // each line gets 0, which is the line-start marker.
                    elem.lineCurrentFillWidth_ = lineWidth;
                    elem.EnumElementsFirstInit(maxLineWidth_);
    

                    int elemWidth = elem.GetWidth();
                    lineWidth += elemWidth;
                    // Only widths strictly below the limit keep the line open. An exact fit falls
                    // through and becomes the last element of the line.
                    if (lineWidth < maxLineWidth_)
                    {
                        ctx.EnumElementsFromCurrentLine(elem);
                        lineElem.maxHeight_ = Math.max(elem.GetHeight(), lineElem.maxHeight_);
                        lineElem.lineWidth_ += elem.GetWidth();
                        ++i;

                        continue;
                    }

                    if (lineWidth > maxLineWidth_ && (elem.PreferBreak() || lineWidth == elemWidth))
                    {
                        focusAfterBreak_.onRestElement = true;
                        ContainerElement rest = 
                            elem.BreakElement(maxLineWidth_, 
                              maxLineWidth_ - lineWidth + elemWidth,
                              focusAfterBreak_);
                            
                        if (rest != null)
                        {
                            // The rest is placed right after the element with fill -1, so the next
                            // line starts with it. A cursor beyond the element moves up one, and a
                            // cursor on the element moves onto the rest if the element said so;
                            // modifiedElem follows the cursor there.
                            elements_.insertElementAt(rest, i + 1);
                            ++elemSize;
                            
                            rest.lineCurrentFillWidth_ = -1;
                            
                            if (cursor_.elementPosition_ > i)
                                ++cursor_.elementPosition_;
                            else
                            if (focusAfterBreak_.onRestElement &&
                                cursor_.elementPosition_ == i)
                            {
                                ++cursor_.elementPosition_;

                                if (elem == modifiedElem)
                                    modifiedElem = rest;
                            }
                        }

                    }
                    else
                    if(lineWidth > maxLineWidth_)
                    {
                        // move line-too-long indicator
                        elem.lineCurrentFillWidth_ = -1;
                        // i still points at the element, so the next outer iteration starts a new
                        // line with it.
                        break;
                    }

                    ctx.EnumElementsFromCurrentLine(elem);

                    lineElem.maxHeight_ = Math.max(elem.GetHeight(), lineElem.maxHeight_);
                    lineElem.lineWidth_ += elem.GetWidth();

                    ++i;
                    break;
                }

                // empty lines stay at the previous line position
                int lineY = (lineElem.maxHeight_ <= 0) ? prevY : y;

                // Every element of the finished line gets the line's top, height and width, and is
                // finalized with the context.
                int currentPos = Math.min(i, elemSize);
                for (int j = lineStartIndex; j < currentPos; j++)
                {
                    ContainerElement elm = elements_.elementAt(j);
                    elm.FinalizeElementsFromCurrentLine(ctx);
                    elm.y_ = lineY;
                    elm.maxHeight_ = lineElem.maxHeight_;
                    elm.lineWidth_ = lineElem.lineWidth_;
                }
                i = currentPos;

                // Only lines with height advance y. For example, y 0, height 20 and spacing 4 put
                // the next line at 24.
                if (lineElem.maxHeight_ > 0)
                {
                    int lineSpacing = ctx.GetElementLineSpacingForNextLine();
                    prevY = y;
                    y += lineElem.maxHeight_ + lineSpacing;
                }
            }

            // Joins and breaks may have moved the cursor index, so it is clamped to 0 through the
            // list size, where the size means the end position.
            cursor_.elementPosition_ = Math.min(cursor_.elementPosition_, elements_.size());
            cursor_.elementPosition_ = Math.max(cursor_.elementPosition_, 0);

            FlipDownToUp();
            OnAfterRecalculateLayout();
            return modifiedElem;

        }
        finally
        {
            inReCalculatePositionsCall_ = false;
        }
    }

    /**
     * Runs at the end of every pass that did work, including on an empty list. It does not run
     * when the pass was skipped by the pause, the width check or the re-entry guard.
     */
    protected void OnAfterRecalculateLayout()
    {
    }

    // recalculate positions from the line containing 'startElemIndex', new curElem is returned
    private ContainerElement ReCalculatePositions(int startElemIndex, ContainerElementContext ctx, ContainerElement curElem)
    {
        // Uses the early-stop shortcut.
        return ReCalculatePositions(startElemIndex, ctx, curElem, false);
    }

    public boolean GetStopCallingReCalculatePositions()
    {
        return stopCallingReCalculatePositions_;
    }

    /**
     * While paused, every recalculation request returns without work, so edits leave positions
     * stale until ResumeCallingRecalculatePositions(true) lays out from index 0.
     */
    public void StopCallingReCalculatePositions()
    {
        stopCallingReCalculatePositions_ = true;
    }

    public void ResumeCallingRecalculatePositions(boolean recalculate)
    {
        stopCallingReCalculatePositions_ = false;
        if (recalculate)
            GetCursor().RecalculateAtIndex(0);
    }

    protected abstract ContainerElementContext GetDefaultContainerElementContext();


    /**
     * Zero until SetMaxLineWidth gets a positive width; layout is disabled until then.
     */
    private int maxLineWidth_;
    /**
     * The same Vector object is handed to the Cursor, so both see every change.
     */
    private Vector<ContainerElement> elements_ = new Vector<ContainerElement>();
    private Cursor cursor_ = new Cursor(elements_);
    protected ContainerElement.FocusAfterBreak focusAfterBreak_ =
        new ContainerElement.FocusAfterBreak();
    private boolean downToUpRendering_ = false;
    private boolean inReCalculatePositionsCall_ = false;
    private boolean stopCallingReCalculatePositions_ = false;

    /**
     * Editing, navigation and selection over the element list. elementPosition_ ranges from 0 to
     * the list size, and the size stands for the slot after the last element.
     * startSelectionPosition_ is -1 when nothing is selected.
     */
    protected class Cursor
    {


        Cursor(Vector<ContainerElement> vElems)
        {
            this.elements_ = vElems;
        }
        
        public void RecalculateAtIndex(int startIndex)
        {
            ReCalculatePositions(startIndex, GetDefaultContainerElementContext(), null);
        }

        /**
         * With flip true every line from the start line on is rebuilt, with no early stop.
         */
        public void RecalculateAtIndex(int startIndex, boolean flip)
        {
            ReCalculatePositions(startIndex, GetDefaultContainerElementContext(), null, flip);
        }

        /**
         * Asks every element between the anchor and the cursor, both included, to draw its
         * selection. Indices without an element, such as the end position, are skipped. Example:
         * anchor 2 and cursor 5 give elements 2 to 5, offset 3, first on 2 and last on 5. With the
         * cursor before the anchor the offset is negative.
         */
        public void DrawSelection(Canvas g)
        {
            if (startSelectionPosition_ < 0)
                return;
            int cursorOffset = elementPosition_ - startSelectionPosition_;
            int startPos = Math.min(startSelectionPosition_, elementPosition_);
            int endPos = Math.max(startSelectionPosition_, elementPosition_);
          
            for (int i = startPos; i <= endPos; i++)
            {
                ContainerElement elem = GetElementAtIndex(i);
                if (elem != null)
                    elem.DrawSelection(g, cursorOffset,
                        startSelectionPosition_ == i,
                        i == endPos);
            }
        }

        /**
         * At the end position the subclass draws the cursor. Otherwise, if the cursored element is
         * focusable, it walks back to the start of the run of elements that count as part of the
         * focus, then draws the cursor on each member going forward.
         */
        public void DrawCursor(Canvas g)
        {
            if (IsAtTheEnd())
            {
                BoxContainer.this.DrawCursorAtTheEnd(g);
                return;
            }

            int curElemIndex = GetCursoredElementIndex();

            int nElements = GetElementsCount();

            ContainerElement curElem = GetElementAtCursor();
            if (curElem.IsFocusable() == false)
                return;

            int i = curElemIndex;

            // get start of focused elements
            while (i >= 0)
            {
                ContainerElement iER =  GetElementAtIndex(i);

                if (iER.IsPartOfFocusedElements(curElemIndex, curElem))
                {
                    --i;
                }
                else
                {
                    break;
                }
            }

            while (true)
            {
                ++i;
                if (i >= nElements)
                    break;

                ContainerElement elem = GetElementAtIndex(i);
                if (elem.IsPartOfFocusedElements(curElemIndex, curElem))
                {
                    // The offset is the index relative to the selection anchor; with no selection
                    // the anchor is -1, so it equals i + 1.
                    elem.DrawCursor(g, i - startSelectionPosition_);
                }
                else
                    break;
            }
        }

        public boolean IsAtTheEnd()
        {
            return (elementPosition_ >= elements_.size());
        }

        public boolean IsAtTheBeginning()
        {
            return (elementPosition_ <= 0);
        }
        
        /**
         * Out-of-range indices give null, which selection and cursor code use to skip the end
         * position.
         */
        public ContainerElement GetElementAtIndex(int index)
        {
            return (index >= 0 && index < elements_.size()) ?
                        elements_.elementAt(index) :
                        null;
        }

        public int GetCursoredElementIndex()
        {
            return elementPosition_;
        }

        public int GetElementIndex(ContainerElement elem)
        {
            return elements_.indexOf(elem);
        }

        public int GetElementsCount()
        {
            return elements_.size();
        }

        public ContainerElement GetElementAtCursor()
        {
            return IsAtTheEnd() ? null : elements_.elementAt(elementPosition_);
        }

        // return next cursorable element with regards to direction,
        // direction: 1 for next element and -1 for previous element
        // returned element.IsFocusable() is true allways
        public ContainerElement GetNextFocusableElement(int direction)
        {
            // Any positive value counts as 1 and any negative value as -1. The cursor itself is
            // not moved.
            direction = direction > 0 ? 1 : direction;
            direction = direction < 0 ? -1 : direction;

            int elemId = elementPosition_;

            while(true)
            {
                elemId += direction;

                if (elemId >= elements_.size() || elemId < 0)
                    return null;

                ContainerElement elem = elements_.elementAt(elemId);
                if (elem.IsFocusable())
                    return elem;
            }
        }

        /**
         * An element not in the list puts the cursor at the end. With direction 0 the cursor stays
         * exactly there. Otherwise it scans in that direction for the first focusable element, or
         * any element with allowNonFocus, and tells it about the element passed over just before.
         * If none is found the cursor stays at the starting index. From the end position no scan
         * happens.
         */
        public void SetCursorToElement(ContainerElement elem, boolean allowNonFocus, int direction)
        {
            direction = direction > 0 ? 1 : direction;
            direction = direction < 0 ? -1 : direction;

            elementPosition_ = elements_.indexOf(elem);
            if (elementPosition_ < 0)
                elementPosition_ = elements_.size();

            if (direction == 0)
                return;

            ContainerElement prevElem = null;
            for (int i = elementPosition_;
                 i < elements_.size() && i >= 0;
                 i += direction)
            {
                ContainerElement candidateElem = elements_.elementAt(i);
                if (candidateElem.IsFocusable() || allowNonFocus)
                {
                    candidateElem.OnSetCursor(direction, 0, prevElem,
                        i + 1 == elements_.size());
                    elementPosition_ = i;
                    break;
                }
                prevElem = candidateElem;
            }
        }

        public void SetCursorToElement(int index, boolean allowNonFocus, int direction)
        {
            direction = direction > 0 ? 1 : direction;
            direction = direction < 0 ? -1 : direction;

            // can be set at the end
            elementPosition_ = index;
            elementPosition_ = Math.min(elementPosition_, elements_.size());			
            elementPosition_ = Math.max(elementPosition_, 0);

            if (direction == 0)
                return;

            ContainerElement prevElem = null;
            for (int i = elementPosition_;
                 i < elements_.size() && i >= 0;
                 i += direction)
            {
                ContainerElement candidateElem = elements_.elementAt(i);
                if (candidateElem.IsFocusable() || allowNonFocus)
                {
                    candidateElem.OnSetCursor(direction, 0, prevElem,
                        i + 1 == elements_.size());
                    elementPosition_ = i;
                    break;
                }
                prevElem = candidateElem;
           }
        }

        /**
         * Puts the replacers where elem stood, inserting them backwards at one index so they keep
         * their order. An empty replacer list or an unknown element changes nothing.
         */
        public void ReplaceElement(ContainerElement elem, 
             Vector<ContainerElement> replacers, int newCursorPos)
        {
            if (replacers.isEmpty())
                return;

            int index = elements_.indexOf(elem);
            if (index >= 0)
            {
                elements_.removeElementAt(index);

                int cnt = replacers.size();
                for (int i = cnt - 1; i >= 0; i--)
                    elements_.insertElementAt(replacers.elementAt(i), index);

                // cursor adjustment
                if (newCursorPos >= 0 && newCursorPos < cnt)
                {
                    elementPosition_ = newCursorPos + index;
                }
                else
                if (elementPosition_> index)
                {
                    elementPosition_ += (replacers.size() - 1);
                }

                ReCalculatePositions(
                    index,
                    GetDefaultContainerElementContext(),
                    null);
            }
        }

        /**
         * A negative count removes everything from firstIndex on. Counts past the end are clamped,
         * and an empty replacer list makes this a pure removal.
         */
        public void ReplaceElements(int firstIndex, int elemsToRemoveCount, 
            Vector<ContainerElement> replacers, 
            int newCursorPos)
        {
            if (firstIndex < 0 || firstIndex >= elements_.size())
                return;

            int rem = 0;
            elemsToRemoveCount  = (elemsToRemoveCount < 0) ?
                                  elements_.size() -  firstIndex :
                                  elemsToRemoveCount;

            elemsToRemoveCount = Math.min(elemsToRemoveCount,
                elements_.size() - firstIndex);

            while (rem < elemsToRemoveCount)
            {
                elements_.removeElementAt(firstIndex);
                ++rem;
            }

            int cnt = replacers.size();
            for (int i = cnt - 1; i >= 0; i--)
                elements_.insertElementAt(replacers.elementAt(i), firstIndex);

            // cursor adjustment
            if (newCursorPos >= 0 && newCursorPos < cnt)
            {
                elementPosition_ = newCursorPos + firstIndex;
            }
            else
            if (elementPosition_ >= (firstIndex + rem))
            {
                elementPosition_ += (replacers.size() - rem);
            }

            ReCalculatePositions(
                firstIndex,
                GetDefaultContainerElementContext(),
                null);
        }

        /**
         * A negative count removes to the end, and a count of 0 does nothing. The cursor is always
         * reset to index 0 afterwards.
         */
        public void RemoveElements(int firstIndex, int elemsToRemoveCount)
        {
            if (firstIndex < 0 ||
                firstIndex >= elements_.size() ||
                elemsToRemoveCount == 0)
                    return;

            int rem = 0;
            elemsToRemoveCount  = (elemsToRemoveCount < 0) ?
                                  elements_.size() -  firstIndex :
                                  elemsToRemoveCount;

            elemsToRemoveCount = Math.min(elemsToRemoveCount,
                elements_.size() - firstIndex);

            while (rem < elemsToRemoveCount)
            {
                elements_.removeElementAt(firstIndex);
                ++rem;
            }

            elementPosition_ = 0;

            ReCalculatePositions(
                firstIndex,
                GetDefaultContainerElementContext(),
                null);
        }

        public ContainerElement InsertElementBeforeCursor(ContainerElement elem)
        {
            return InsertElement(elem, true);
        }

        public ContainerElement InsertElementAfterCursor(ContainerElement elem)
        {
            return InsertElement(elem, false);
        }

        /**
         * Moves the cursor to the end so the insert appends, then restores the old index. That
         * index stays valid because nothing was inserted before it. Returns the element holding
         * the new content after layout.
         */
        public ContainerElement InsertElementAtTheEnd(ContainerElement elem)
        {
            int oldPos = elementPosition_;
            elementPosition_ = elements_.size();
            ContainerElement result =  InsertElementBeforeCursor(elem);
            elementPosition_ = oldPos;
            return result;
        }

        /**
         * Inserts at the cursor. beforeCursor leaves the cursor after the new content, otherwise
         * it stays in front of it. Returns the element that holds the inserted content once layout
         * has merged or split it.
         */
        private ContainerElement InsertElement(ContainerElement elem, boolean beforeCursor)
        {
            ContainerElementContext ctx = GetDefaultContainerElementContext();

            // invalidate fill width
            elem.lineCurrentFillWidth_ = -1;

            // blind append
            if (IsAtTheEnd())
            {
                elements_.addElement(elem);
                elementPosition_ += (beforeCursor ? 1 : 0);

                OnElementChangeEvent(beforeCursor ? elementPosition_ - 1 :
                                                    elementPosition_);

                elem = ReCalculatePositions(elementPosition_, ctx, elem);
                return elem;
            }

            // inserting into the middle of elements
            ContainerElement curElem = GetElementAtCursor();
            // The element under the cursor may absorb the new one, let it be inserted in front, or
            // split around it (see OnInsertNewElement).
            ContainerElement newElem = curElem.OnInsertNewElement(elem);

            // curElem may have changed, so invalidate its fill width
            curElem.lineCurrentFillWidth_ = -1;

            if (newElem == null || newElem == curElem)
            {
                // insert new data
                if (newElem == null)
                {
                    // Inserted in front of curElem. With beforeCursor the cursor stays on curElem,
                    // now one index higher.
                    elements_.insertElementAt(elem, elementPosition_);
                    elementPosition_ += (beforeCursor ? 1 : 0);
                    OnElementChangeEvent((beforeCursor) ? 
                        elementPosition_ - 1 :
                        elementPosition_);
                }
                else
                {
                    // curElem absorbed the data, so it is the element returned.
                    elem = curElem;
                    OnElementChangeEvent(elementPosition_);
                }
            }
            else
            {
                // insert elem
                elements_.insertElementAt(elem, ++elementPosition_);

                // insert newElem 
                elements_.insertElementAt(newElem, ++elementPosition_);

                // set cursor to the beginning of new elements
                elementPosition_ += (beforeCursor ? 0 : -1);

                newElem.lineCurrentFillWidth_ = -1;
                OnElementChangeEvent((beforeCursor) ? 
                    elementPosition_ - 1 :
                    elementPosition_);
            }

            elem = ReCalculatePositions(elementPosition_, ctx, elem);
            return elem;
        }

        /**
         * Removes the cursored element and leaves the cursor at the same index, which becomes the
         * end position when the last element was removed. The element now at that index, or the
         * new last element, is told it holds the cursor. If the list became empty, no event or
         * relayout runs.
         */
        public void RemoveElementAtCursor()
        {
            if ( (elementPosition_ >= 0) &&
                 (elementPosition_ < elements_.size()) )
            {
                elements_.removeElementAt(elementPosition_);

                // cursor_ is this same Cursor object, so this clamps its own index.
                cursor_.elementPosition_ = 
                    Math.min(cursor_.elementPosition_, elements_.size());

                int newPos = (IsAtTheEnd()) ? elementPosition_ - 1 : 
                    elementPosition_;

                ContainerElement elem = GetElementAtIndex(newPos);
                if (elem != null)
                {
                    elem.lineCurrentFillWidth_ = -1;
                    elem.OnSetCursor(1, 0, null, (newPos + 1) == elements_.size());

                    OnElementChangeEvent(newPos);

                    ReCalculatePositions(
                        newPos,
                        GetDefaultContainerElementContext(),
                        null);
                }
            }
        }

        // removes content at the cursor, otherwise the element before the cursor
        public void RemoveElementLogic()
        {
            if (elements_.isEmpty())
                return;

            ContainerElementContext ctx = GetDefaultContainerElementContext();

            // First the cursored element may delete part of itself, and then only its line is
            // redone.
            if (IsAtTheEnd() == false && GetElementAtCursor().OnRemoveElementAtCursor())
            {
                GetElementAtCursor().lineCurrentFillWidth_ = -1;
                OnElementChangeEvent(elementPosition_);
                ReCalculatePositions(
                            elementPosition_,
                            ctx,
                            null);
                return;
            }

            // Otherwise the element before the cursor either handles the deletion and is marked
            // for relayout, or is removed, with the cursor stepping back onto its slot. At index 0
            // nothing is removed, but layout still runs.
            if (elementPosition_ > 0)
            {
                ContainerElement elem = elements_.elementAt(elementPosition_ - 1);
                if (elem.OnRemoveElementBeforeCursor() == false)
                    elements_.removeElementAt(--elementPosition_);
                else
                    elem.lineCurrentFillWidth_ = -1;

                OnElementChangeEvent(elementPosition_);

            }
            ReCalculatePositions(
                        elementPosition_,
                        ctx,
                        null);
        }

        // positive move == cursor move to the buttom of container,
        // returns true when the edge of the container is reached
        public boolean Move(int horizontal, int vertical,
                            boolean includeInTexts,
                            boolean atomicHorizontalEdgeMovement,
                            boolean atomicVerticalEdgeMovement,
                            boolean useTabNavigation)
        {            
            int absoluteX = 0;

            if (elements_.isEmpty())
                return true;

            ContainerElement curElem = null;

            // With includeInTexts the cursored element first moves its own caret. Its caret x is
            // kept as the target column for vertical moves, and the container moves only when the
            // element reports it reached its edge.
            if (includeInTexts && elementPosition_ < elements_.size())
            {
                ContainerElement elem = elements_.elementAt(elementPosition_);
                absoluteX = elem.GetCursorX();

                boolean atVisibleEnd = elementPosition_ + 1 == elements_.size();

                curElem = elem;

                // the element moves the cursor inside itself first
                boolean moveToOtherElement =
                    elem.MoveCursor(horizontal, vertical, atVisibleEnd);

                if (!moveToOtherElement)
                    return false;
            }

            // Horizontal input wins; vertical input is used only when horizontal is 0, and both 0
            // returns false. In down-to-up mode up and down are swapped so keys follow the screen.
            if (horizontal < 0)
            {
                return MoveLeft(curElem, atomicHorizontalEdgeMovement, useTabNavigation);
            }
            
            if (horizontal > 0)
            {
                return MoveRight(curElem, atomicHorizontalEdgeMovement, useTabNavigation);
            }
            
            if (vertical < 0)
            {
                if (BoxContainer.this.downToUpRendering_ == false)
                    return MoveUp(atomicVerticalEdgeMovement, useTabNavigation,
                                   absoluteX);
                return MoveDown(atomicVerticalEdgeMovement, useTabNavigation,
                                   absoluteX);
            }

            if (vertical > 0)
            {
                if (BoxContainer.this.downToUpRendering_ == false)
                    return MoveDown(atomicVerticalEdgeMovement, useTabNavigation,
                                   absoluteX);

                return MoveUp(atomicVerticalEdgeMovement, useTabNavigation,
                                   absoluteX);
            }
            
            return false;
        }

        public boolean MoveLogic(int horizontal, int vertical)
        {
            // Moves within element content, with edge moves allowed to reach the first or end
            // position, and without tab navigation.
            return Move(horizontal, vertical, true, true, true, false);
        }
        
        // 0 indexing coordinates x==0 and y==0 are on the very left/top
        // of the container
        public void MoveXY(int x, int y, boolean preciseXPosition)
        {
            // Unless a precise x is requested, the point is clamped to the content box.
            if (!preciseXPosition)
            {
                x = (x > 0) ? x : 0;
                x = Math.min(x, GetContentWidth());

                y = (y > 0) ? y : 0;
                y = Math.min(y, GetContentHeight());
            }

            int elemsCount = elements_.size();
            for (int i = 0; i < elemsCount; i++)
            {
                ContainerElement elem = elements_.elementAt(i);				

                // Picks the first element whose line band contains y and whose horizontal span
                // contains x. An element whose right edge equals its line width also takes any x
                // past the line end, so clicks right of a line land on its last element. A point
                // matching nothing leaves the cursor unchanged.
                if ((elem.y_ <= y) && (y <= (elem.y_ + elem.GetHeight())) &&
                    (elem.lineCurrentFillWidth_ <= x) &&
                    ((elem.lineCurrentFillWidth_ + elem.GetWidth() == elem.lineWidth_) ||  (x <= (elem.lineCurrentFillWidth_ + elem.GetWidth())) ))
                {
                    
                    // The final element in the list, hit at or past its right edge, puts the
                    // cursor at the end position instead of on the element.
                    if ( (x >= (elem.lineCurrentFillWidth_ + elem.GetWidth())) && (i == (elemsCount - 1)) )
                    {
                        // means end-line behavior
                        elementPosition_ = elemsCount;
                        break;
                    }
                        
                    elementPosition_ = i;
                    elem.OnSetCursorPrecisePosition(x);
                    break;
                }
            }
        }

        /**
         * Scans backwards from the element before the cursor for a focusable element, or any
         * element under tab navigation, and tells it the cursor came from refElement. It returns
         * true when nothing is found, and atomic edge movement also snaps the cursor to 0.
         */
        private boolean MoveLeft(ContainerElement refElement, boolean atomicEdgeMovement,
            boolean useTabNavigation)

        {
            for (int i = elementPosition_; i > 0; )
            {
                --i;

                ContainerElement elem = elements_.elementAt(i);
                
                if (elem.IsFocusable() || useTabNavigation)
                {
                    elem.OnSetCursor(-1, 0, refElement, i + 1 == elements_.size());
                    elementPosition_ = i;
                    return false;
                }
            }

            if (atomicEdgeMovement)
            {
                elementPosition_ = 0;
                return true;
            }

            return true;
        }

        /**
         * Scans forward for a focusable element. From the last element, atomic edge movement steps
         * onto the end position and counts as a move. At the end position, or with nothing
         * focusable ahead, it returns true and the cursor stays.
         */
        private boolean MoveRight(ContainerElement refElement, boolean atomicEdgeMovement,
            boolean useTabNavigation)

        {
            int i = elementPosition_;
            if (i + 1 < elements_.size())
            {
                for ( ; true; )
                {
                    ++i;
                    if (i >= elements_.size())
                        break;

                    ContainerElement elem = elements_.elementAt(i);
                    if (elem.IsFocusable() || useTabNavigation)
                    {
                        elem.OnSetCursor(1, 0, refElement, i + 1 == elements_.size());
                        elementPosition_ = i;
                        return false;
                    }
                }
            }
            else
            if (i == elements_.size() - 1)
            {
                if (atomicEdgeMovement)
                {
                    ++elementPosition_;
                    return false;
                }
            }

            return true;
        }

        private boolean MoveUp(boolean atomicEdgeMovement,
            boolean useTabNavigation,
            int absoluteX)
        {
            if (elementPosition_ == 0)
                return true;

            int elemPos = elementPosition_;
            // From the end position the last element serves as the reference line and is told it
            // receives the cursor at the end.
            if (elementPosition_ == elements_.size())
            {
                elements_.elementAt(--elemPos).OnSetCursor(-1, 0, null, true);
            }

            ContainerElement firstElem = elements_.elementAt(elemPos);

            int currentLineY = firstElem.y_;
            ContainerElement elem = firstElem;
            int i = elemPos - 1;
            // Walking backwards, the first focusable element on a different y whose fill width is
            // at or left of the target column wins. That is the element under the column on the
            // line above. Example: column 40 with elements at fills 0, 30 and 60 meets 60 first
            // and skips it, then takes 30.
            for ( ; i >= 0; --i)
            {
                elem = elements_.elementAt(i);
                // take first focusable element above current line
                if ( (currentLineY != elem.y_) &&
                     (elem.lineCurrentFillWidth_ <= absoluteX) &&
                     (elem.IsFocusable() || useTabNavigation) )
                    break;
            }

            // Nothing found: atomic edge movement lands on element 0 at its left edge; otherwise
            // the edge is reported.
            if (i < 0 && atomicEdgeMovement)
            {
                elementPosition_ = 0;
                elem.OnSetCursorPrecisePosition(0);
                return false;
            }

            if (i < 0)
                return true;

            elem.OnSetCursorPrecisePosition(absoluteX);
            elementPosition_ = i;
            return false;
        }

        private boolean MoveDown(boolean atomicEdgeMovement,
            boolean useTabNavigation,
            int absoluteX)
        {
            if (elementPosition_ == elements_.size())
                return true;

            int elemPos = elementPosition_;
            boolean foundNextLine = false;

            // The first change of y marks the next line. There, the first focusable element whose
            // right edge reaches the target column is taken. If the line after that begins first,
            // the cursor settles on the last element of the next line when it is focusable.
            // Example: column 90 on a next line whose elements end at 40 and 70 selects the 70
            // one.
            ContainerElement elem = elements_.elementAt(elemPos);
            int currentLineY = elem.y_;
            int elemsCount = elements_.size();
            int i = elemPos + 1;
            for ( ; i < elemsCount; i++)
            {
                elem = elements_.elementAt(i);
                // new line or prev elem is not focusable
                if (currentLineY != elem.y_)
                {
                    if (foundNextLine && (elements_.elementAt(i - 1).IsFocusable() || useTabNavigation) )
                    {
                        --i;
                        break;
                    }

                    foundNextLine = true;
                    currentLineY = elem.y_;
                }

                // focusable and next line
                if (foundNextLine && 
                    (absoluteX <= (elem.lineCurrentFillWidth_ + elem.GetWidth()))      
                    &&
                    (elem.IsFocusable() || useTabNavigation))
                {
                    break;
                }
            }

            if (i < elemsCount)
            {
                elem.OnSetCursorPrecisePosition(absoluteX);
                elementPosition_ = i;
                return false;
            }

            // On the last line there is no match, so i equals the size and atomic edge movement
            // puts the cursor at the end position.
            if (atomicEdgeMovement)
            {
                elementPosition_ = i;
                return false;
            }
                        
            return true;
        }

        /**
         * Moves the anchor to the first index or to the end position after cancelling the old
         * anchor's selection. Only the start case has an element, which is given the cursor and
         * starts its own selection; atVisibleEnd is true only when it is the sole element.
         */
        public void StartSelectionAt(boolean toBeginning)
        {
            ContainerElement oldElem = GetElementAtIndex(startSelectionPosition_);
            if (oldElem != null)
            {
                oldElem.CancelSelection();
            }

            startSelectionPosition_ = toBeginning ? 0 : elements_.size();
            
            ContainerElement elem = GetElementAtIndex(startSelectionPosition_);
            if (elem != null)
            {
                boolean atVisibleEnd = startSelectionPosition_ == (elements_.size() - 1);

                elem.OnSetCursor(1, 0, null, atVisibleEnd);

                elem.StartSelection();
            }
        }

        public void StartSelection()
        {
            ContainerElement oldElem =
                GetElementAtIndex(startSelectionPosition_);
            if (oldElem != null)
            {
                oldElem.CancelSelection();
            }

            // The anchor is the cursor index. At the end position there is no element to start a
            // selection on.
            startSelectionPosition_ = elementPosition_;
            if (!IsAtTheEnd())
                GetElementAtCursor().StartSelection();
        }

        public void CancelSelection()
        {
            ContainerElement oldElem = GetElementAtIndex(
                startSelectionPosition_);
            if (oldElem != null)
            {
                oldElem.CancelSelection();
            }
            // -1 is the "no selection" value tested by every selection method.
            startSelectionPosition_ = -1;
        }

        public boolean IsInSelectingMode()
        {
            return startSelectionPosition_ >= 0;
        }

        public String GetCurrentSelectionText()
        {
            if (startSelectionPosition_ < 0)
                return null;

            // Anchor and cursor are both included in the range, and the end position yields no
            // element. Equal anchor and cursor count as backward, so elements are asked with -1.
            boolean dirForward = (startSelectionPosition_ < elementPosition_);
            int m_min = Math.min(startSelectionPosition_, elementPosition_);
            int m_max = Math.max(startSelectionPosition_, elementPosition_);

            {
                boolean rtl = false;
            
                // the last existing element of the selection decides the text direction
                for(int i = m_max; i >= m_min; i--)
                {
                    ContainerElement elem = GetElementAtIndex(i);
                    if ( elem != null)
                    {
                        rtl = elem.IsRTLElement();
                        break;
                    }
                }
                
                if (!rtl) 
                {
                    StringBuilder sb = new StringBuilder();
                    for (int i = m_min; i <= m_max; i++)
                    {
                        ContainerElement elem = GetElementAtIndex(i);
                        if ( elem != null)
                        {
                            String elemText = elem.GetCurrentSelectionText(dirForward ? 1 : -1);
                            if (elemText != null)
                                sb.append(elemText);
                        }
                    }
                    
                    return sb.toString();
                }
                else
                {
                    // for RTL the selection is collected from the last element backwards
                    StringBuilder sb = new StringBuilder();
                    for (int i = m_max; i >= m_min; i--)
                    {
                        ContainerElement elem = GetElementAtIndex(i);
                        if ( elem != null)
                        {
                            String elemText = elem.GetCurrentSelectionText(dirForward ? 1 : -1);
                            if (elemText != null)
                                sb.append(elemText);
                        }
                    }
                    return sb.toString();
                }   
            }
        }


        /**
         * The container's own element Vector, received in the constructor.
         */
        final private Vector<ContainerElement> elements_;

        /**
         * Cursor index from 0 to the list size. ReCalculatePositions also adjusts it directly when
         * elements are merged or split.
         */
        private int elementPosition_;

        /**
         * Anchor index of the selection, possibly the end position. -1 means none.
         */
        private int startSelectionPosition_ = -1;
    }
}
