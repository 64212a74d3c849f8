package com.belravo.trillian.android;

import androidx.fragment.app.Fragment;

/** The fragment base of the camelCase fragments (settings, account, group chat, privacy). */
public class BaseFragment extends Fragment {
}
