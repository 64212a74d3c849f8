/*
 * A spinner listing contacts whose service matches a filter, indented by tree depth. populate
 * walks the contact list and fills two parallel lists: the Contact objects in items and their
 * labels in the adapter, so a spinner position maps straight to an index in items.
 * getSelectedEntry reads that mapping back.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Vector;

//=========================================================================================================
//ContactGroupView
//=========================================================================================================
public class ContactGroupView
		extends AppCompatSpinner
{
	/**
	 * Contacts in the same order as the adapter labels; cleared and rebuilt on every populate.
	 */
	Vector items = new Vector();

	//----------------------------------------------------------------------------------------------------
	public ContactGroupView(Context context)
	//----------------------------------------------------------------------------------------------------
	{
		super(context);
	}

	//----------------------------------------------------------------------------------------------------
	public final void populate(final String filter)
	//----------------------------------------------------------------------------------------------------
	{
		final ArrayList labels = new ArrayList();
		this.items.clear();
		ContactList.getInstance().walkContacts(new ContactList.ContactIndexFilter()
		{
			@Override
			public boolean accept(ContactList.Contact contact, int level)
			{
				if (StringUtils.matches(contact.getService(), filter))
				{
					ContactGroupView.this.items.addElement(contact);
					// System entries show the default group name; others are indented four spaces
					// per level, so level 2 puts eight spaces before the name.
					labels.add(contact.isSystem() ? ThemeResources2.getInstance().getString2(ResourceIds4.defaultGroupName) : (StringUtils.repeat(' ', level * 4) + contact.getName()));
				}
				return false;
			}
		});

		// When nothing matches, a default label is shown with no item behind it, so position 0 is
		// not below items.size() and getSelectedEntry returns null.
		if (labels.isEmpty())
			labels.add(ThemeResources2.getInstance().getString2(ResourceIds4.defaultGroupName));
		ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);
	}

	//----------------------------------------------------------------------------------------------------
	public final ContactList.Contact getSelectedEntry()
	//----------------------------------------------------------------------------------------------------
	{
		int selectItemPosition = getSelectedItemPosition();
		// Covers a negative position (nothing selected) and any label with no matching item.
		if (selectItemPosition >= this.items.size() || selectItemPosition < 0)
			return null;
		return (ContactList.Contact) this.items.elementAt(selectItemPosition);
	}

	//----------------------------------------------------------------------------------------------------
	public ContactGroupView(Context context, AttributeSet attrs)
	//----------------------------------------------------------------------------------------------------
	{
		super(context, attrs);
	}
}
