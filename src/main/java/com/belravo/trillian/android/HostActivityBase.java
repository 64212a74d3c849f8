package com.belravo.trillian.android;

/** The activity base under the newest generation's name: the same base as BaseActivity. */
public class HostActivityBase extends BaseActivity {
}
