/*
 * Keeps an ordered list of items and wraps them into lines of a set width, recording for each item
 * its line position, its x position within the line and its line's size. It then draws them
 * left-aligned, centred or right-aligned. Layout runs from a changed index through layoutItems,
 * which splits or merges items through their own hooks and stops early once it reaches lines
 * already laid out for the current width. The inner Cursor2 shares the same vector and holds the
 * caret index and the selection anchor. It moves, hit-tests, edits and selects over the laid-out
 * positions, relaying out after each edit. In reversed mode, line positions are mirrored after
 * each layout and unmirrored before the next one.
 */
package com.belravo.trillian.android;

import android.graphics.Canvas;

import java.util.Vector;

public abstract class ItemListLayout
{
	private Vector items = new Vector();
	/**
	 * The cursor works on this same vector, so its index must be adjusted whenever layout inserts
	 * or removes items.
	 */
	private Cursor2 cursor = new Cursor2(items);
	private int width;
	
	protected Item.SplitFlags flags = new Item.SplitFlags();
	
	private boolean reversed = false;
	/**
	 * Set while layoutItems runs, so nested layout requests made from onChanged or item hooks
	 * return at once instead of re-entering.
	 */
	private boolean busy = false;
	/**
	 * While set, layout requests are ignored; unfreeze(true) relays out everything.
	 */
	private boolean frozen = false;
	
	/**
	 * Called after layout in reversed mode. If the first and last laid-out items (state >= 0)
	 * still run in ascending line positions, every offset is flipped as p - offset - span, with p
	 * the far edge of the last line, so the first line gets the highest position. Example: offsets
	 * 0 and 20 with span 10 give p = 30 and new offsets 20 and 0.
	 */
	private final void mirrorAscending()
	{
		if (!reversed || items.size() < 2)
			return;
		int last = items.size();
		Item first = null;
		Item li = null;
		for (int n = 0; n < last; n++)
		{
			first = (Item) items.elementAt(n);
			if (first.state >= 0)
				break;
		}
		for (int n = last - 1; n >= 0; n--)
		{
			li = (Item) items.elementAt(n);
			if (li.state >= 0)
				break;
		}
		if (first.offset < li.offset)
		{
			int p = li.offset + li.span;
			for (int n = 0; n < last; n++)
			{
				Item it = (Item) items.elementAt(n);
				it.offset = (p - it.offset) - it.span;
			}
		}
	}
	
	/**
	 * Undoes mirrorAscending before layout so lines are computed in ascending order; it flips only
	 * when the first laid-out item lies beyond the last, using the first line's far edge as p.
	 */
	private final void mirrorDescending()
	{
		if (!reversed || items.size() < 2)
			return;
		int last = items.size();
		Item first = null;
		Item li = null;
		for (int n = 0; n < last; n++)
		{
			first = (Item) items.elementAt(n);
			if (first.state >= 0)
				break;
		}
		for (int n = last - 1; n >= 0; n--)
		{
			li = (Item) items.elementAt(n);
			if (li.state >= 0)
				break;
		}
		if (first.offset > li.offset)
		{
			int p = first.offset + first.span;
			for (int n = 0; n < last; n++)
			{
				Item it = (Item) items.elementAt(n);
				it.offset = (p - it.offset) - it.span;
			}
		}
	}
	
	/**
	 * Incremental layout: lines already laid out for the current width are shifted rather than
	 * recomputed.
	 */
	private Item layoutAt(int changedIndex, LayoutContext cbsplit, Item current)
	{
		return layoutItems(changedIndex, cbsplit, current, false);
	}
	
	/**
	 * Returns current, or the item that replaced it when a merge absorbed it or a split moved the
	 * cursor onto the tail. Does nothing without a positive width, while frozen or during another
	 * layout pass; relayout true disables the already-laid-out shortcut.
	 */
	private Item layoutItems(int changedIndex, LayoutContext cbsplit, Item current, boolean relayout)
	{
		if (width <= 0 || frozen || busy) return current;
		try
		{
			busy = true;
			if (items.isEmpty())
			{
				onChanged();
				return current;
			}
			mirrorDescending();
			int last = items.size();
			// Starts one item before the changed index, clamped to the list. Example: changedIndex
			// 5 gives 4, and changedIndex 0 gives 0.
			int n = Math.max(Math.min(changedIndex, items.size() - 1) - 1, 0);
			// step back to the first item of a line
			while (n >= 0)
			{
				Item item = (Item) items.elementAt(n);
				// state 0 marks the first item of a line; items with state -1 have not been placed
				// yet and are also passed over.
				if (item.state != 0 && n != 0) n--;
				else break;
			}
			if (n >= 0)
			{
				Item start = (Item) items.elementAt(n);
				// Forcing -1 keeps the start line from taking the already-laid-out shortcut below.
				start.state = -1;
				// offset of the line being laid out and of the line before it
				int lineOffset = n != 0 ? start.offset : 0;
				int prevLineOffset = 0;
				int mx;
				for (; n < last; n = mx)
				{
					if (!relayout)
					{
						Item item = (Item) items.elementAt(n);
						if (item.state == 0 && item.pass == width)
						{
							// the rest is already laid out for this width, only shift it
							int delta = lineOffset - item.offset;
							if (delta != 0) for (; n < last; n++)
							{
								item = (Item) items.elementAt(n);
								item.offset = item.offset + delta;
							}
							mirrorAscending();
							onChanged();
							return current;
						}
					}
					
					cbsplit.beginItem();
					Item line = (Item) items.elementAt(n);
					// The line's first item doubles as accumulator: span collects the largest
					// getLength and line the summed advances.
					line.span = line.line = 0;
					line.pass = width;
					Item bk = null;
					int w = 0;
					int k = n;
					while (k < last)
					{
						Item item = (Item) items.elementAt(k);
						item.pass = width;
						// Merging removes the item at k, so last and a cursor at or beyond k shift
						// down, and k steps back so the merged item is measured again at the same
						// position.
						if (bk != null && bk.canMergeWith(item, k - 1 == cursor.index))
						{
							w -= bk.getAdvance() - item.getAdvance();
							line.line -= bk.getAdvance() - item.getAdvance();
							if (item == current) current = bk;
							items.removeElementAt(k);
							last--;
							if (cursor.index >= k) cursor.index--;
							k--;
						}
						else bk = item;
						item = bk;
						// state holds the x position where the item begins within its line.
						item.state = w;
						item.onLayoutPass(width);
						int advance = item.getAdvance();
						w += advance;
						// Strictly less than width means room remains, so the item stays on the
						// line and the loop continues.
						if (w < width)
						{
							cbsplit.placeItem(item);
							line.span = Math.max(item.getLength(), line.span);
							line.line += item.getAdvance();
							k++;
							continue;
						}
						// An overflowing item is split when it allows splitting or when it is
						// alone on the line, so a line is never left empty. The room passed is
						// width minus the line's previous width: width 100, previous 70 and
						// advance 50 give w 120 and room 30.
						if (w > width && (item.isSplittable() || w == advance))
						{
							flags.allowed = true;
							Item ni = item.split(width, (width - w) + advance, flags);
							// The tail goes right after the head with state -1, so it starts the
							// next line. The cursor follows onto the tail only when split left
							// flags.allowed true and the cursor was on the split item.
							if (ni != null)
							{
								items.insertElementAt(ni, k + 1);
								last++;
								ni.state = -1;
								if (cursor.index > k) cursor.index++;
								else if (flags.allowed && cursor.index == k)
								{
									cursor.index++;
									if (item == current)
									{
										current = ni;
									}
								}
							}
						}
						else if (w > width)
						{
							// An item that neither fits nor can be split gets state -1 and, since
							// k is not advanced, becomes the first item of the next line.
							item.state = -1;
							break;
						}
						// Reached after a split attempt or when w equals width exactly; the item
						// is placed and the line closes.
						cbsplit.placeItem(item);
						line.span = Math.max(item.getLength(), line.span);
						line.line += item.getAdvance();
						k++;
						break;
					}
					
					// A line with zero span shares the previous line's position instead of taking
					// one of its own.
					int itemOffset = line.span <= 0 ? prevLineOffset : lineOffset;
					
					mx = Math.min(k, last);
					// Every item on the line receives the same offset, span and line values.
					for (; n < mx; n++)
					{
						Item item = (Item) items.elementAt(n);
						item.onLayout(cbsplit);
						item.offset = itemOffset;
						item.span = line.span;
						item.line = line.line;
					}
					
					if (line.span > 0)
					{
						// Example: lineOffset 0, span 12 and spacing 4 put the next line at 16.
						int nextOffset = line.span + cbsplit.getSpacing() + lineOffset;
						prevLineOffset = lineOffset;
						lineOffset = nextOffset;
					}
				}
			}
			
			// Merges and splits may have moved the cursor, so it is clamped to 0..size, where size
			// means after the last item.
			cursor.index = Math.min(cursor.index, items.size());
			cursor.index = Math.max(cursor.index, 0);
			mirrorAscending();
			onChanged();
			return current;
		}
		finally
		{
			busy = false;
		}
	}
	
	protected abstract void drawOverlay(Canvas c);
	
	/**
	 * Any locked item switches the whole list to right-aligned drawing.
	 */
	public void draw(Canvas c)
	{
		if (getDirectionFlag() == 1)
			drawMode(c, 3);
		else drawMode(c, 0);
	}
	
	/**
	 * Mode 3 right-aligns, mode 1 centres each line, and mode 2 centres only a single-line list.
	 * Any other value draws items at their laid-out positions. Exceptions thrown while drawing are
	 * discarded.
	 */
	public void drawMode(Canvas c, int mode)
	{
		try
		{
			if (mode == 3)
			{
				int last = items.size();
				int contentWidth = getContentWidth();
				for (int i = 0; i < last; i++)
				{
					Item it = (Item) items.elementAt(i);
					// Shifts each item so its line ends at the content width: a content width of
					// 200 and a line of 150 give a shift of 50.
					int tx = contentWidth - it.line;
					c.translate(tx, 0);
					it.draw2(c);
					c.translate(-tx, 0);
				}
			}
			else if (mode == 1)
			{
				int pt2mirror = reversed ? getEdgeOffset() : 0;
				int last = items.size();
				int currentLine = -1;
				int tx = 0;
				int wordWrapWidth = getWidth();
				for (int i = 0; i < last; i++)
				{
					Item it = (Item) items.elementAt(i);
					// The translation is recomputed only when the line advance changes between
					// consecutive items, undoing the previous shift first; lines wider than the
					// layout get no shift.
					if (currentLine != it.line)
					{
						currentLine = it.line;
						c.translate(-tx, 0);
						tx = Math.max(0, wordWrapWidth - currentLine) / 2;
						c.translate(tx, 0);
					}
					
					int original = it.offset;
					// In reversed mode the offset is remapped against the edge offset just for
					// this draw and then restored, so the stored layout stays as it was.
					if (reversed)
						it.offset = pt2mirror - it.offset - it.getLength();
					it.draw2(c);
					if (reversed)
						it.offset = original;
				}
				c.translate(-tx, 0);
			}
			else if (mode == 2)
			{
				// A single line is detected by the first and last items sharing the same offset.
				if (items.size() < 2 || ((Item) items.firstElement()).offset == ((Item) items.lastElement()).offset)
				{
					drawMode(c, 1);
					return;
				}
				drawMode(c, 0);
			}
			else
			{
				int s = items.size();
				for (int i = 0; i < s; i++)
					((Item) items.elementAt(i)).draw2(c);
			}
		}
		catch (Throwable t)
		{}
	}
	
	protected abstract LayoutContext getContext2();
	
	/**
	 * Returns the far edge (offset plus span) of the outermost item with no flags set. That is the
	 * last such item normally, and the first when reversed, since mirroring gives it the highest
	 * position. Yields 0 for an empty list or when every item has flags.
	 */
	public int getEdgeOffset()
	{
		try
		{
			if (!items.isEmpty())
			{
				if (!reversed)
				{
					for (int T = items.size() - 1; T >= 0; T--)
					{
						if (!((Item) items.elementAt(T)).hasAnyFlag())
						{
							return (((Item) items.elementAt(T)).span + ((Item) items.elementAt(T)).offset);
						}
					}
				}
				else
				{
					for (int T = 0; T < items.size(); T++)
					{
						if (!((Item) items.elementAt(T)).hasAnyFlag())
						{
							return (((Item) items.elementAt(T)).span + ((Item) items.elementAt(T)).offset);
						}
					}
				}
			}
		}
		catch (Throwable t)
		{}
		return 0;
	}
	
	/**
	 * Finds the widest line: each line-start item (state 0) closes the previous line's width. A
	 * line's width comes from its last item: the summed advance, or for a fixed-size item its x
	 * position. The result never exceeds the layout width; lines of 80 and 120 with width 100 give
	 * 100.
	 */
	public int getContentWidth()
	{
		int out = 0, O = 0, min = 0;
		try
		{
			min = getCursor().size();
			for (int T = 0; T < min; T++)
			{
				Item X = getCursor().itemAt(T);
				if (X.state == 0)
				{
					out = Math.max(out, O);
					O = 0;
				}
				if (!X.isFixedSize())
					O = X.line;
				else O = X.state;
			}
		}
		catch (Throwable t)
		{}
		return Math.min(Math.max(out, O), width);
	}
	
	protected Cursor2 getCursor()
	{
		return cursor;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * 1 if any item is locked, otherwise 0.
	 */
	public final int getDirectionFlag()
	{
		for (int i = getCursor().size() - 1; i >= 0; i--)
		{
			if (getCursor().itemAt(i).isLocked())
				return 1;
		}
		return 0;
	}
	
	public boolean isFrozen()
	{
		return frozen;
	}
	
	public boolean isEmpty()
	{
		return items.isEmpty();
	}
	
	/**
	 * Removes everything and resets the cursor and selection without running layout or onChanged.
	 */
	public void clear()
	{
		items.removeAllElements();
		cursor.anchor = -1;
		cursor.moveTo(0, false, -1);
	}
	
	public void unfreeze(boolean relayout)
	{
		// Lifting the freeze alone does not lay out; pass true to catch up on changes made while
		// frozen.
		frozen = false;
		if (relayout)
			getCursor().relayoutFrom(0);
	}
	
	public final void setReversed(boolean reversed)
	{
		this.reversed = reversed;
	}
	
	/**
	 * Ignores non-positive widths. Each item is reset and resized before a full relayout from the
	 * start, and a changed width no longer matches the pass stored on each item, so stale lines
	 * are not skipped.
	 */
	public void setWidth(int width)
	{
		if (width <= 0)
			return;
		int max = Math.max(width, 0);
		this.width = max;
		int count = getCursor().size();
		for (int i = 0; i < count; i++)
		{
			Item item = getCursor().itemAt(i);
			item.onReset();
			item.resizeTo(max);
		}
		getCursor().relayoutFrom(0);
		this.width = max;
	}
	
	public void freeze()
	{
		frozen = true;
	}
	
	protected abstract void onItemsShifted(int position);
	
	protected abstract void onChanged();

	
	/**
	 * Layout callback: beginItem is called once per line, placeItem for each item placed on that
	 * line, and getSpacing for the gap added between lines.
	 */
	protected static abstract class LayoutContext
	{
		protected abstract void beginItem();
		
		protected abstract void placeItem(Item item);
		
		protected abstract int getSpacing();
	}
	
	/**
	 * Per-item layout record filled by layoutItems, plus overridable hooks for measuring,
	 * splitting, merging, moving and drawing.
	 */
	protected static abstract class Item
	{
		/**
		 * Position of the item's line; it is equal for all items on a line and mirrored in
		 * reversed mode.
		 */
		protected int offset;
		/**
		 * Width of the layout pass that last placed the item; it is compared with the current
		 * width to skip unchanged lines.
		 */
		protected int pass;
		/**
		 * Summed advance of all items on the item's line.
		 */
		protected int line;
		/**
		 * Largest getLength among the items on the item's line.
		 */
		protected int span;
		/**
		 * x position within the line; 0 marks the first item of a line, and -1 an item that still
		 * needs layout.
		 */
		protected int state = -1;
		protected int flagBits;
		
		public void onRemove()
		{
		}
		
		protected void collectSpans(String str, int[] mask, int flag)
		{
		}
		
		protected int getSpan()
		{
			return 1;
		}
		
		protected abstract int getLength();
		
		protected abstract int getAdvance();
		
		protected boolean isFixedSize()
		{
			return false;
		}
		
		protected boolean isLocked()
		{
			return false;
		}
		
		/**
		 * Sets the bits of flag when F is true and clears them otherwise.
		 */
		protected void setFlag(boolean F, int flag)
		{
			if (F)
			{
				flagBits |= flag;
				return;
			}
			flagBits &= ~flag;
		}
		
		protected boolean hasFlag(int flag)
		{
			return (flagBits & flag) != 0;
		}
		
		protected boolean hasAnyFlag()
		{
			return flagBits != 0;
		}
		
		protected abstract void prepare();
		
		protected void onReset()
		{
		}
		
		protected void onDeselected()
		{
		}
		
		protected void onSelected()
		{
		}
		
		protected boolean isBreakable()
		{
			return true;
		}
		
		protected int getExtraSpace()
		{
			return 0;
		}
		
		protected String getText(int flag)
		{
			return null;
		}
		
		protected void appendText(StringBuilder output)
		{
		}
		
		protected boolean canMergeWith(Item next, boolean last)
		{
			return false;
		}
		
		protected boolean canMove(int direction, int action, boolean last)
		{
			return true;
		}
		
		protected Item tryMerge(Item next)
		{
			return null;
		}
		
		protected void onLayout(LayoutContext cbsplit)
		{
		}
		
		protected void onLayoutPass(int width)
		{
		}
		
		protected abstract void draw2(Canvas c);
		
		protected abstract void drawAt(Canvas c, int index);
		
		protected abstract void drawHighlighted(Canvas c, int direction, boolean start, boolean end);
		
		protected void resizeTo(int width)
		{
		}
		
		protected void setPosition(int xf)
		{
		}
		
		protected void moveBy(int direction, int action, ItemListLayout.Item next, boolean last)
		{
		}
		
		protected boolean isCurrent(int index, Item current)
		{
			return (this == current);
		}
		
		protected Item split(int width, int delta, SplitFlags flags)
		{
			return null;
		}
		
		protected boolean isSplittable()
		{
			return false;
		}
		
		/**
		 * split may clear allowed to keep the cursor from moving onto the new tail item.
		 */
		static final class SplitFlags
		{
			boolean allowed;
		}
		
	}
	
	/**
	 * Caret and selection over the shared item vector; index runs from 0 to size, where size means
	 * after the last item.
	 */
	protected class Cursor2
	{
		private int index;
		/**
		 * Start of the selection, or -1 when nothing is selected.
		 */
		private int anchor = -1;
		private Vector items;
		
		Cursor2(Vector items)
		{
			this.items = items;
		}
		
		private Item addOrInsert(Item I, boolean O)
		{
			LayoutContext cbsplit = getContext2();
			I.state = -1;
			if (isAtEnd())
			{
				items.addElement(I);
				index += (O ? 1 : 0);
				onItemsShifted(O ? index - 1 : index);
				return layoutAt(index, cbsplit, I);
			}
			Item current = getCurrent();
			Item merged = current.tryMerge(I);
			// The item at the cursor is marked for layout, since an insert before or into it
			// changes its line.
			current.state = -1;
			if (merged == null)
			{
				items.insertElementAt(I, index);
				index += (O ? 1 : 0);
				onItemsShifted(O ? index - 1 : index);
			}
			else if (merged != current)
			{
				items.insertElementAt(I, ++index);
				items.insertElementAt(merged, ++index);
				index += (O ? 0 : -1);
				merged.state = -1;
				onItemsShifted(O ? index - 1 : index);
			}
			else
			{
				onItemsShifted(index);
				I = current;
			}
			
			return layoutAt(index, cbsplit, I);
		}
		
		/**
		 * Moves down one line toward x position Y. On the next line it stops at the first
		 * breakable item whose right edge reaches Y, or else at that line's last item if it is
		 * breakable. Returns true when there is no line below, unless F moves the cursor to the
		 * end.
		 */
		private boolean moveForward(boolean F, boolean noBreak, int Y)
		{
			if (index == items.size())
			{
				return true;
			}
			Item o = (Item) items.elementAt(index);
			int F2 = o.offset;
			int size = items.size();
			int d = index + 1;
			for (int B = 0; d < size; d++)
			{
				o = (Item) items.elementAt(d);
				// B turns 1 on entering the next line; a second offset change means that line was
				// passed without a match.
				if (F2 != o.offset)
				{
					if (B != 0)
					{
						if (((Item) items.elementAt(d - 1)).isBreakable() || noBreak)
						{
							d--;
							o = (Item) items.elementAt(d);
							break;
						}
					}
					F2 = o.offset;
					B = 1;
				}
				if (B != 0)
				{
					if (Y <= o.state + o.getAdvance())
					{
						if (o.isBreakable() || noBreak)
						{
							break;
						}
					}
				}
			}
			if (d < size)
			{
				o.setPosition(Y);
				index = d;
				return false;
			}
			if (F)
			{
				index = d;
				return false;
			}
			return true;
		}
		
		/**
		 * Moves left to the nearest breakable item before the cursor, or to any item when noBreak
		 * is set; if there is none, F moves to index 0. Returns true when the cursor stays put.
		 */
		private boolean moveBackward(Item next, boolean F, boolean noBreak)
		{
			for (int y = index; y > 0; )
			{
				y--;
				Item item = (Item) items.elementAt(y);
				if (item.isBreakable() || noBreak)
				{
					item.moveBy(-1, 0, next, y + 1 == items.size());
					index = y;
					return false;
				}
			}
			if (F && index != 0)
			{
				index = 0;
				return false;
			}
			return true;
		}
		
		/**
		 * Moves right to the next breakable item; from the last item, F moves onto the end
		 * position. Returns true when the cursor stays put.
		 */
		private boolean moveForwardTo(Item next, boolean F, boolean noBreak)
		{
			int i = index;
			if (i + 1 < items.size())
			{
				for (int n = i + 1, count = items.size(); n < count; n++)
				{
					Item item = (Item) items.elementAt(n);
					if (item.isBreakable() || noBreak)
					{
						item.moveBy(1, 0, next, n + 1 == count);
						index = n;
						return false;
					}
				}
			}
			else if (i == items.size() - 1)
			{
				if (F)
				{
					index++;
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Moves up one line toward x position Y, first stepping onto the last item when at the end
		 * position. Scanning back, it stops at the first breakable item on another line whose x
		 * position is at most Y; without one, F moves to index 0.
		 */
		private boolean moveBackwardTo(boolean F, boolean noBreak, int Y)
		{
			int index = this.index;
			
			if (index == 0)
				return true;
			if (index == items.size())
			{
				index--;
				((Item) items.elementAt(index)).moveBy(-1, 0, null, true);
			}
			Item item = (Item) items.elementAt(index);
			int F2 = item.offset;
			int i = index - 1;
			while (i >= 0)
			{
				item = (Item) items.elementAt(i);
				if (F2 != item.offset && item.state <= Y && (item.isBreakable() || noBreak))
					break;
				i--;
			}
			if (i < 0)
			{
				if (F)
				{
					this.index = 0;
					item.setPosition(0);
					return false;
				}
				return true;
			}
			item.setPosition(Y);
			this.index = i;
			return false;
		}
		
		/**
		 * Moves the anchor to the first item or to the end; no item exists at the end, so nothing
		 * is selected there.
		 */
		public void selectEdge(boolean front)
		{
			Item current = itemAt(anchor);
			if (current != null) current.onDeselected();
			anchor = front ? 0 : items.size();
			current = itemAt(anchor);
			if (current != null)
			{
				current.moveBy(1, 0, null, anchor == items.size() - 1);
				current.onSelected();
			}
		}
		
		public void clearSelection()
		{
			Item current = itemAt(anchor);
			if (current != null) current.onDeselected();
			anchor = -1;
		}
		
		/**
		 * Draws the current item, or the overlay when the cursor is at the end; nothing is drawn
		 * for a non-breakable current item.
		 */
		public void drawSelected(Canvas canvas)
		{
			if (!isAtEnd())
			{
				int index = getIndex();
				int size = size();
				Item current = getCurrent();
				if (!current.isBreakable())
				{
					return;
				}
				// find the first of the items belonging to the current one
				int T2 = index;
				while (T2 >= 0 && itemAt(T2).isCurrent(index, current))
				{
					T2--;
				}
				while (++T2 < size)
				{
					Item item = itemAt(T2);
					if (!item.isCurrent(index, current))
					{
						return;
					}
					// The index passed is relative to the selection anchor.
					item.drawAt(canvas, T2 - anchor);
				}
			}
			else
			{
				drawOverlay(canvas);
			}
		}
		
		/**
		 * Highlights every item from anchor to cursor inclusive, passing the signed distance from
		 * anchor to cursor and whether each item is the anchor or the last in range. The end
		 * position has no item and is skipped.
		 */
		public void drawSelectionRange(Canvas I)
		{
			int anchor = this.anchor;
			if (anchor >= 0)
			{
				int d = this.index - anchor;
				int T = Math.min(anchor, this.index);
				int at = Math.max(this.anchor, this.index);
				for (; T <= at; T++)
				{
					Item item = itemAt(T);
					if (item != null) item.drawHighlighted(I, d, this.anchor == T, T == at);
				}
			}
		}
		
		/**
		 * Returns null without a selection. Text is joined from the lower to the higher index, or
		 * in reverse when the last existing item of the range is locked. direction is 1 when the
		 * cursor is past the anchor and -1 otherwise, including when they coincide.
		 */
		public String getSelectedText()
		{
			int anchor = this.anchor;
			if (anchor < 0) return null;
			StringBuilder output = null;
			int direction = anchor < index ? 1 : -1;
			int init = Math.min(anchor, index);
			int max = Math.max(anchor, index);
			boolean reversed = false;
			for (int T = max; T >= init; T--)
			{
				Item item = itemAt(T);
				if (item != null)
				{
					reversed = item.isLocked();
					break;
				}
			}
			if (!reversed)
			{
				output = new StringBuilder();
				for (; init <= max; init++)
				{
					Item selected = itemAt(init);
					if (selected != null)
					{
						String t = selected.getText(direction);
						if (t != null) output.append(t);
					}
				}
				return output.toString();
			}
			else
			{
				output = new StringBuilder();
				for (; max >= init; max--)
				{
					Item selected = itemAt(max);
					if (selected != null)
					{
						String t = selected.getText(direction);
						if (t != null) output.append(t);
					}
				}
			}
			return output.toString();
		}
		
		public int getIndex()
		{
			return index;
		}
		
		public Item getCurrent()
		{
			return isAtEnd() ? null : (Item) items.elementAt(index);
		}
		
		public Item itemAt(int index)
		{
			return index >= 0 && index < items.size() ? (Item) items.elementAt(index) : null;
		}
		
		public int indexOfItem(Item item)
		{
			return items.indexOf(item);
		}
		
		public int size()
		{
			return items.size();
		}
		
		/**
		 * Adds at the end without moving the cursor; the saved index is restored as is, ignoring
		 * any shift applied by layout.
		 */
		public Item appendItem(Item item)
		{
			int index = this.index;
			this.index = items.size();
			Item added = addItem(item);
			this.index = index;
			return added;
		}
		
		public Item addItem(Item item)
		{
			return addOrInsert(item, true);
		}
		
		/**
		 * size() itself counts as the end position.
		 */
		public boolean isAtEnd()
		{
			return index >= items.size();
		}
		
		public boolean hasSelection()
		{
			return anchor >= 0;
		}
		
		/**
		 * axis picks horizontal moves: negative goes left, positive goes right. With axis 0, the
		 * sign of delta moves by line, swapped in reversed mode because lines are mirrored. When
		 * allowCross is set and the cursor is on an item, that item's extra space becomes the
		 * target x, and canMove may refuse the move, which returns false. Returns true for an
		 * empty list or when the chosen move could not be made.
		 */
		public boolean navigate(int axis, int delta, boolean allowCross, boolean edge, boolean wantsEdge, boolean allowBlankBreak)
		{
			if (items.isEmpty()) return true;
			int xBlankLine = 0;
			Item item = null;
			boolean allowed = true;
			if (allowCross && index < items.size())
			{
				item = (Item) items.elementAt(index);
				xBlankLine = item.getExtraSpace();
				allowed = item.canMove(axis, delta, index + 1 == items.size());
			}
			if (allowed)
			{
				if (axis < 0)
				{
					return moveBackward(item, edge, allowBlankBreak);
				}
				else if (axis > 0)
				{
					return moveForwardTo(item, edge, allowBlankBreak);
				}
				else if (delta < 0)
				{
					return reversed ? moveForward(wantsEdge, allowBlankBreak, xBlankLine) : moveBackwardTo(wantsEdge, allowBlankBreak, xBlankLine);
				}
				else if (delta > 0)
				{
					return reversed ? moveBackwardTo(wantsEdge, allowBlankBreak, xBlankLine) : moveForward(wantsEdge, allowBlankBreak, xBlankLine);
				}
			}
			return false;
		}
		
		/**
		 * Hit test: places the cursor on the item whose line range holds offset2 and whose x range
		 * holds offset, clamping both first unless final_ is set.
		 */
		public void seekTo(int offset, int offset2, boolean final_)
		{
			if (!final_)
			{
				if (offset <= 0) offset = 0;
				offset = Math.min(offset, getContentWidth());
				if (offset2 <= 0) offset2 = 0;
				offset2 = Math.min(offset2, getEdgeOffset());
			}
			int size = items.size();
			for (int T = 0; T < size; T++)
			{
				Item item = (Item) items.elementAt(T);
				if (item.offset <= offset2 && offset2 <= item.offset + item.getLength())
				{
					// An item that ends its line also takes any offset beyond the line's end, so
					// taps past the text land on that line's last item.
					if ((item.state <= offset) && ((item.state + item.getAdvance() == item.line) || offset <= item.state + item.getAdvance()))
					{
						// Past the end of the very last item the cursor goes to the end position:
						// a last item at x 40 with advance 20 and offset 70 gives size.
						if (offset >= item.state + item.getAdvance() && T == size - 1)
						{
							index = size;
							return;
						}
						index = T;
						item.setPosition(offset);
						return;
					}
				}
			}
		}
		
		public void relayoutFrom(int index)
		{
			layoutAt(index, getContext2(), null);
		}
		
		/**
		 * dMerge true re-lays out every line instead of stopping at the first one already done for
		 * this width.
		 */
		public void relayoutWith(int index, boolean dMerge)
		{
			layoutItems(index, getContext2(), null, dMerge);
		}
		
		/**
		 * A negative count removes through the end; count 0 or an out-of-range index does nothing.
		 * The cursor returns to 0.
		 */
		public void removeItems(int index, int count)
		{
			if (index < 0 || index >= items.size()) return;
			if (count == 0) return;
			if (count < 0) count = items.size() - index;
			count = Math.min(count, items.size() - index);
			for (int t = 0; t < count; t++)
				items.removeElementAt(index);
			this.index = 0;
			layoutAt(index, getContext2(), null);
		}
		
		public void replaceItems(int index, int count, Vector replacementItems, int item)
		{
			if (index < 0 || index >= items.size()) return;
			count = count < 0 ? items.size() - index : count;
			count = Math.min(count, items.size() - index);
			for (int i = 0; i < count; i++)
				items.removeElementAt(index);
			for (int i = replacementItems.size() - 1; i >= 0; i--)
				items.insertElementAt(replacementItems.elementAt(i), index);
			// A valid item index puts the cursor on that replacement. Otherwise a cursor beyond
			// the removed block shifts by the size change: index 2, count 3 and five replacements
			// move a cursor at 6 to 8. A cursor inside the block stays put.
			if (!(item < 0 || item >= replacementItems.size()))
			{
				this.index = item + index;
			}
			else if (this.index >= index + count)
			{
				this.index += replacementItems.size() - count;
			}
			layoutAt(index, getContext2(), null);
		}
		
		/**
		 * Clamps position to 0..size. A non-zero preferredDirection then walks that way to the
		 * first breakable item, or takes the first item when wrap is set, notifying it via moveBy
		 * with the item just passed. From the end position no walk happens.
		 */
		public void moveTo(int position, boolean wrap, int preferredDirection)
		{
			if (preferredDirection > 0) preferredDirection = 1;
			if (preferredDirection < 0) preferredDirection = -1;
			index = position;
			index = Math.min(index, items.size());
			index = Math.max(index, 0);
			if (preferredDirection == 0) return;
			Item last = null;
			for (int index = this.index; index < items.size() && index >= 0; index += preferredDirection)
			{
				Item current = (Item) items.elementAt(index);
				if (current.isBreakable() || wrap)
				{
					current.moveBy(preferredDirection, 0, last, index + 1 == items.size());
					this.index = index;
					return;
				}
				last = current;
			}
		}
		
		/**
		 * Deselects the old anchor item and anchors at the cursor, selecting the item there unless
		 * at the end.
		 */
		public void anchorSelection()
		{
			Item current = itemAt(anchor);
			if (current != null) current.onDeselected();
			anchor = index;
			if (!isAtEnd()) getCurrent().onSelected();
		}
	}
}
