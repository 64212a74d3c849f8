package com.belravo.trillian.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * The search bar of the all-contacts screen: the contacts selected for a group chat, one button each
 * (a click on one reports it as selected), followed by the query field (each change of its text is
 * reported as the new query).
 */
public class GroupChatSearchBar extends LinearLayout
{
	public interface SearchListener
	{
		void onContactSelected(ContactList.Contact contact);

		void onQueryChanged(String query);
	}

	private final LinearLayout chips;
	private final EditText queryEdit;
	private Vector contacts;
	private SearchListener listener;
	private boolean settingQuery;

	public GroupChatSearchBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		chips = new LinearLayout(context);
		chips.setOrientation(HORIZONTAL);
		scroller.addView(chips);
		addView(scroller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		queryEdit = new EditText(context);
		queryEdit.setSingleLine(true);
		addView(queryEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		queryEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (listener != null && !settingQuery)
					listener.onQueryChanged(s.toString());
			}
		});
	}

	public void setSearchListener(SearchListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets the query text; null clears it. Only typing reports a query change: the callers reset
	 * the tree filter themselves.
	 */
	public void setQuery(String query)
	{
		settingQuery = true;
		queryEdit.setText(query != null ? query : "");
		settingQuery = false;
	}

	/** The selected contacts to show; null shows none. */
	public void setContacts(Vector contacts)
	{
		this.contacts = contacts != null ? new Vector(contacts) : null;
		refresh();
	}

	/** Rebuilds the contact buttons, e.g. after names changed. */
	public void refresh()
	{
		chips.removeAllViews();
		if (contacts == null)
			return;
		for (int i = 0; i < contacts.size(); i++)
		{
			final ContactList.Contact contact = (ContactList.Contact)contacts.elementAt(i);
			Button chip = new Button(getContext());
			chip.setText(contact.getDisplayText());
			chip.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
						listener.onContactSelected(contact);
				}
			});
			chips.addView(chip);
		}
	}
}
