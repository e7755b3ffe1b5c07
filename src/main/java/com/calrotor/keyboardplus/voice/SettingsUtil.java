/*
 * Reads a named string from the system's secure settings, answering the given default when the
 * setting is absent.
 */
package com.calrotor.keyboardplus.voice;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Reads the voice input settings kept in the system's secure settings.
 */
public class SettingsUtil {
    public static String getSettingsString(ContentResolver cr, String name, String def) {
        String value = Settings.Secure.getString(cr, name);
        return value == null ? def : value;
    }
}
