package com.belravo.trillian.android;

/** HostActivityBase under the name most camelCase screens extend: one activity base. */
public class BaseActivity extends HostActivityBase {
}
