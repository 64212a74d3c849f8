package com.belravo.trillian.android;

/** Named layout ids, read from R. */
public final class Layouts {
    public static int confirmationCodeScreen = R.layout.confirmation_code_screen;
}
