package com.belravo.trillian.android;

public class MessageWindowFragment extends androidx.fragment.app.Fragment {
}
