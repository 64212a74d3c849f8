/*
 * Lets the user pick a presence state and message and sends it to the server when Save is tapped.
 * Two parallel arrays drive the spinner: statusLabels holds the localized text shown, and
 * statusValues holds the protocol strings sent, matched by position. onCreate builds them from the
 * server protocol version, then loadCurrentStatus reads the current state. saveStatus compares the
 * choice against that snapshot and calls SetStatus only when something changed.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

public class SetStatusActivity extends BaseActivity
{
	private EditText messageEdit;

	private Spinner statusSpinner;
	/**
	 * Menu.NONE is the constant 0, and because the field is a final int initialised by a constant,
	 * it can serve as a switch case label.
	 */
	private final int saveItemId = Menu.NONE;
	/**
	 * originalMessage and originalStatus are snapshots taken by loadCurrentStatus, used by
	 * saveStatus to skip an unchanged save.
	 */
	private String originalMessage;
	private String originalStatus;
	private String[] statusValues;

	private final String getSelectedStatus()
	{
		// Relies on statusValues being index-aligned with the adapter's labels.
		return statusValues[statusSpinner.getSelectedItemPosition()];
	}

	private final void saveStatus()
	{
		String selectedValue = getSelectedStatus();
		// Nothing is sent if both the state and the message text match the snapshot taken when the
		// screen opened.
		if(StringUtils.isSameValue(originalStatus, selectedValue)
			&& StringUtils.isSameText(originalMessage, messageEdit.getText().toString())) return;

		TrillianAPI.GetInstance().SetStatus(selectedValue, messageEdit.getText().toString(), null);
	}

	private final void loadCurrentStatus()
	{
		try {
			originalStatus = ConnectionManager.getInstance().getStatus().getState();
			originalMessage = ConnectionManager.getInstance().getStatus().getStatusMessage();
			messageEdit.setText(originalMessage);
			int selection = StringUtils.indexOfValue(statusValues, originalStatus);
			// A negative index, meaning the current state is not in statusValues, falls back to
			// position 0, "online".
			selection = Math.max(selection, 0);
			statusSpinner.setSelection(selection);
		} catch (Throwable e) {}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds3.home);
		ActivityBaseStuff.setupToolbar(this);

		getSupportActionBar()
				.setHomeAsUpIndicator(android.R.color.transparent);

		getSupportActionBar()
				.setTitle(ResourceIds4.set_status);

		getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);

		messageEdit = (EditText)findViewById(ResourceIds2.message);
		statusSpinner = (Spinner)findViewById(ResourceIds2.status);

		String []statusLabels;

		// Protocol version 3 and up adds "do not disturb". Older servers get only three states, so
		// every index shifts to fit the shorter arrays.
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 3) {

			String [] sV = { "online", "away", "do not disturb", "invisible" };
			statusValues = sV;

			String []sL = {
				ThemeResources2.getInstance().getString2(ResourceIds4.online),
				ThemeResources2.getInstance().getString2(ResourceIds4.away),
				ThemeResources2.getInstance().getString2(ResourceIds4.do_not_disturb),
				ThemeResources2.getInstance().getString2(ResourceIds4.invisible)
			};

			statusLabels = sL;

		} else {

			String [] sV = { "online", "away", "invisible" };
			statusValues = sV;

			String []sL = {
				ThemeResources2.getInstance().getString2(ResourceIds4.online),
				ThemeResources2.getInstance().getString2(ResourceIds4.away),
				ThemeResources2.getInstance().getString2(ResourceIds4.invisible)
			};

			statusLabels = sL;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(SetStatusActivity.this, android.R.layout.simple_spinner_item, statusLabels) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					// Only the closed spinner view is enlarged to 18 (scaled units). Dropdown rows
					// come from getDropDownView, which this adapter leaves unchanged.
					tv.setTextSize(18);
				}
				return view;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(adapter);

		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String chosen = statusValues[position];

				// Leaving "away" clears a message equal to the default status text. Choosing
				// "away" with an empty message fills in that default; a user-written message is
				// left alone in both cases.
				if (!chosen.equalsIgnoreCase("away") && ThemeResources2.getInstance().isDefaultStatus(messageEdit.getText().toString())) {
					messageEdit.setText(null);
				} else if (chosen.equalsIgnoreCase("away") && (messageEdit.getText().length() <= 0)) {
					messageEdit.setText(ThemeResources2.getInstance().getDefaultStatus());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		try {
			// Keep the spinner at least 48dp high, or the action bar height when the theme defines one.
			statusSpinner.setMinimumHeight((int) ThemeResources2.getInstance().dpToPx(48));
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
			if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
				int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());

				// When the theme defines actionBarSize, that height replaces the 48dp minimum set
				// just above.
				statusSpinner.setMinimumHeight(actionBarHeight);
			}
		} catch (Throwable e) {}

		loadCurrentStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case saveItemId:
			saveStatus();
			finish();
			return true;

		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Adds Save with id saveItemId, which onOptionsItemSelected handles by saving and then
		// closing the screen.
		MenuItem saveItem = menu.add(Menu.NONE, saveItemId, Menu.NONE, getResources().getText(ResourceIds4.save));
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}

	/**
	 * LinearLayout subclass with only the constructor layout inflation calls, usable as a named
	 * root view in XML.
	 */
	public static final class RootGroup extends LinearLayout
	{
		public RootGroup(Context context, AttributeSet attributeSet)
		{
			super(context, attributeSet);
		}
	}
}
