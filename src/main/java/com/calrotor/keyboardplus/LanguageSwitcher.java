/*
 * Reports the input language as the locale in the current configuration of the given service's
 * resources.
 */
package com.calrotor.keyboardplus;

import java.util.Locale;

/**
 * Keeps the input language of the keyboards: the device's own locale.
 */
public class LanguageSwitcher {
    private final LatinIME mIme;

    public LanguageSwitcher(LatinIME ime) {
        mIme = ime;
    }

    public Locale getInputLocale() {
        return mIme.getResources().getConfiguration().locale;
    }
}
