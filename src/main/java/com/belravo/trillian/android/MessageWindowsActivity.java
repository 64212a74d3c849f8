package com.belravo.trillian.android;

public class MessageWindowsActivity extends MessageWindowActivity {
}
