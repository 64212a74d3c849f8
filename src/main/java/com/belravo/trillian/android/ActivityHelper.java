package com.belravo.trillian.android;

/** ActivityBaseStuff under the name the call screen and the accounts screen use. */
public final class ActivityHelper extends ActivityBaseStuff {
}
