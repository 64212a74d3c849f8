package com.belravo.trillian.android;

public class MessageWindowActivity extends androidx.appcompat.app.AppCompatActivity {
	public static class ReactionsGroup {}
	public static class EditBubbleTextEditText {}
}
