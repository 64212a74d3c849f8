package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The view that shows a MessageStore's list. The store lays the items out when the view is
 * measured (MessageStore.onSizeChanged reports the content size back through setContentSize),
 * draws them, and handles touch and keys. MessageStore.attachView connects a view to its store.
 * On tablets the view sits in a ScrollContainer and is as tall as its content; on phones it is as
 * tall as the viewport.
 */
public class MessagesView extends View {

	/** Given to MessageStore.attachView by the chat window that shows the list. */
	public interface MessagesViewCallback {
	}

	/** Told after each measure pass that was not held back by lockLayout. */
	public interface MessageLayoutListener {
		void onLayoutChanged(View changingView, int heightMeasureSpec);
	}

	/**
	 * The scrolling parent of a MessagesView. The store scrolls it after a layout; the runnable
	 * passed along runs right before the scroll (the chat window uses it to switch its own
	 * auto-scroll off for that pass).
	 */
	public static class ScrollContainer extends ScrollView {
		public ScrollContainer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void scrollTo(final int y, final Runnable beforeScroll) {
			post(new Runnable() {
				@Override
				public void run() {
					if (beforeScroll != null)
						beforeScroll.run();
					scrollTo(getScrollX(), y);
				}
			});
		}

		public void scrollBy(final int dy, final Runnable beforeScroll) {
			post(new Runnable() {
				@Override
				public void run() {
					if (beforeScroll != null)
						beforeScroll.run();
					scrollBy(0, dy);
				}
			});
		}
	}

	/** A ScrollContainer that can also move to a position with a smooth scroll. */
	public static class ScrollAnimator extends ScrollContainer {
		public ScrollAnimator(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void scrollToPosition(final int y, final Runnable beforeScroll) {
			post(new Runnable() {
				@Override
				public void run() {
					if (beforeScroll != null)
						beforeScroll.run();
					smoothScrollTo(getScrollX(), y);
				}
			});
		}
	}

	private MessageStore store;
	private MessageLayoutListener listener;
	private boolean layoutLocked;
	private int contentWidth;
	private int contentHeight;
	private int widthSpec;
	private int heightSpec;

	/** The last scroll anchor the store reported while drawing. */
	private int firstDrawnPosition = -1;
	private int lastItemPosition = -1;
	private boolean atTop;
	private boolean atEnd;
	private boolean autoScroll = true;

	public MessagesView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public MessagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	final void setMessageStore(MessageStore store) {
		this.store = store;
		// A long press on a message opens the store's menu for it (copy, edit, share...)
		setOnCreateContextMenuListener(store);
		requestLayout();
		invalidate();
	}

	public void setListener(MessageLayoutListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds the current size while the list changes (e.g. older history is prepended), so nothing
	 * moves on screen until unlockLayout, which measures the list again (the layout listener then
	 * keeps the view in place).
	 */
	public void lockLayout() {
		layoutLocked = true;
	}

	public void unlockLayout() {
		if (!layoutLocked)
			return;
		layoutLocked = false;
		// on the view's thread: the history screen unlocks from its background work
		post(this::requestLayout);
	}

	@Override
	public void requestLayout() {
		if (layoutLocked) {
			return;
		}
		super.requestLayout();
	}

	public void refreshLayout() {
		invalidate();
	}

	/** Called by the store from within its layout (MessageStore.onSizeChanged). */
	public void setContentSize(int width, int height) {
		contentWidth = width;
		contentHeight = height;
	}

	public void updateScrollAnchor(int firstDrawnPosition, int lastItemPosition, boolean atTop, boolean atEnd) {
		this.firstDrawnPosition = firstDrawnPosition;
		this.lastItemPosition = lastItemPosition;
		this.atTop = atTop;
		this.atEnd = atEnd;
	}

	/** False while the store scrolls the parent itself, so the two scrolls don't fight. */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	/** The item at the top of what was drawn last, or null. */
	public ChatMessageItem getAnchorItem() {
		if (store == null || firstDrawnPosition < 0)
			return null;
		return store.getItemAt(firstDrawnPosition);
	}

	public boolean isHidden() {
		return !isShown();
	}

	/** Sets the measured size; the content size is fitted to the parent's measure specs. */
	public void setMeasuredSize(int width, int height) {
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (layoutLocked && getMeasuredHeight() > 0) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
			return;
		}
		widthSpec = widthMeasureSpec;
		heightSpec = heightMeasureSpec;
		contentWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (store != null) {
			try {
				store.onSizeChanged(widthMeasureSpec, heightMeasureSpec);
			} catch (Throwable t) {
			}
		}
		setMeasuredSize(contentWidth, contentHeight);
		if (listener != null)
			listener.onLayoutChanged(this, heightMeasureSpec);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A list that showed its last item keeps showing it when it grows or its parent shrinks.
		if (autoScroll && atEnd && getParent() instanceof ScrollView) {
			final ScrollView parent = (ScrollView) getParent();
			parent.post(new Runnable() {
				@Override
				public void run() {
					parent.scrollTo(parent.getScrollX(), Math.max(0, getHeight() - parent.getHeight()));
				}
			});
		}
		onSizeChanged(w, h);
	}

	public void onSizeChanged(int w, int h) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (store != null)
			store.drawAll(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = store != null && store.handleTouch(event);
		return super.onTouchEvent(event) || handled;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (store != null && store.handleGenericMotion(event))
			return true;
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (store != null && store.handleKey(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
