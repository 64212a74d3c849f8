package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * The launch pad's "New SMS chat" item: a phone number is entered, normalized to its international
 * form and a chat is opened with it on the Astra account (phone contacts are Astra contacts named
 * by their number).
 */
public class NewSmsChatScreen extends BaseActivity {
	private EditText phoneField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_sms_chat_screen);
		ActivityBaseStuff.setupToolbar(this);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.action_new_sms);
		}
		phoneField = (EditText) findViewById(R.id.new_sms_phone);
		findViewById(R.id.new_sms_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChat();
			}
		});
	}

	/** False (and a message) when the field holds no number; the screen closes once the chat opens. */
	public boolean startChat() {
		String phone = PhoneInviteHelper.normalizePhone(null, null, phoneField.getText().toString().trim());
		if (phone == null || phone.length() <= 0) {
			ActivityQueue.showMessage(getString(R.string.new_sms_no_number));
			return false;
		}
		MessageWindows.getInstance().openWindowForContact("ASTRA", TrillianAPI.GetInstance().GetAstraAccountName(), phone, null).show();
		finish();
		return true;
	}
}
