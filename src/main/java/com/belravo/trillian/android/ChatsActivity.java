package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.Vector;

/** The chats tab of the older tab screen: the open chat windows, newest last; a tap opens one. */
public class ChatsActivity extends ListActivityBase {
	private final Vector<MessageWindows.MessageWindow> shown = new Vector<MessageWindows.MessageWindow>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats_activity);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < shown.size()) {
					shown.elementAt(position).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		shown.clear();
		Vector<String> titles = new Vector<String>();
		for (MessageWindows.MessageWindow w : MessageWindows.getInstance().windows) {
			shown.addElement(w);
			int unread = w.getUnreadCount();
			titles.addElement(unread > 0 ? w.getDisplayName() + " (" + unread + ")" : w.getDisplayName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}
}
