package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that opens a menu of actions. The listener fills the menu each time it
 * opens and handles the chosen item; the result tells how the menu closes.
 */
public class FabMenu extends FrameLayout {

	/** How the menu closes after an item (launch pad): 1 at once, 2 animated. */
	public static final class ItemClickResult {
		public int closeMode = 2;
	}

	/** How the menu closes after an item (home screen): 1 at once, 2 animated. */
	public static final class MenuItemResult {
		public int closeBehavior = 2;
	}

	/** Both screen generations' names for the same callbacks; each screen overrides its own. */
	public interface MenuListener {
		default boolean onPrepareMenu(Menu menu) {
			return menu.size() > 0;
		}

		default boolean onItemClick(MenuItem item, ItemClickResult result) {
			return false;
		}

		default boolean onMenuItemSelected(MenuItem item, MenuItemResult result) {
			return false;
		}

		default void onMenuDismissed() {
		}
	}

	public final FloatingActionButton toggleButton;

	private MenuListener listener;
	private PopupMenu popup;
	private boolean expanded = false;

	public FabMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		toggleButton = new FloatingActionButton(context);
		toggleButton.setImageResource(ResourceIds.icAdd);
		toggleButton.setContentDescription(context.getString(ResourceIds4.actionAdd));
		addView(toggleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
		toggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuExpanded(!expanded);
			}
		});
	}

	public void setMenuListener(MenuListener listener) {
		this.listener = listener;
	}

	public void setMenuExpanded(boolean expand) {
		if (!expand) {
			close(true);
			return;
		}
		if (expanded || listener == null) {
			return;
		}
		final PopupMenu p = new PopupMenu(getContext(), toggleButton);
		if (!listener.onPrepareMenu(p.getMenu())) {
			return;
		}
		p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ItemClickResult itemResult = new ItemClickResult();
				MenuItemResult menuResult = new MenuItemResult();
				boolean handled = listener.onItemClick(item, itemResult);
				handled |= listener.onMenuItemSelected(item, menuResult);
				close(itemResult.closeMode == 2 && menuResult.closeBehavior == 2);
				return handled;
			}
		});
		p.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				expanded = false;
				popup = null;
				listener.onMenuDismissed();
			}
		});
		popup = p;
		expanded = true;
		p.show();
	}

	/** Closes the menu if it is open. */
	public void close(boolean animate) {
		PopupMenu p = popup;
		popup = null;
		expanded = false;
		if (p != null) {
			p.dismiss();
		}
	}

	public void hide(boolean animate) {
		close(false);
		if (animate) {
			toggleButton.hide();
		} else {
			toggleButton.setVisibility(View.GONE);
		}
	}

	public void show(boolean animate) {
		if (animate) {
			toggleButton.show();
		} else {
			toggleButton.setVisibility(View.VISIBLE);
		}
	}

	public void setHidden(boolean hidden) {
		if (hidden) {
			hide(true);
		} else {
			show(true);
		}
	}
}
