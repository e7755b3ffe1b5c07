/*
 * Process-wide logger for voice input events on the settings screens. getLogger lazily creates one
 * shared instance, and each event method writes a fixed message at info level under one tag. No
 * event is stored or counted.
 */
package com.calrotor.keyboardplus.voice;

import android.content.Context;
import android.util.Log;

/**
 * Logs the voice input events of the settings screens.
 */
public class VoiceInputLogger {
    private static final String TAG = "VoiceInputLogger";
    private static VoiceInputLogger sVoiceInputLogger;

    /**
     * Synchronized so that two threads calling at once cannot create two instances. The context
     * passed in does not change which instance is returned.
     */
    public static synchronized VoiceInputLogger getLogger(Context context) {
        if (sVoiceInputLogger == null) {
            sVoiceInputLogger = new VoiceInputLogger();
        }
        return sVoiceInputLogger;
    }

    private void log(String event) {
        Log.i(TAG, event);
    }

    public void settingsWarningDialogShown() {
        log("settings warning dialog shown");
    }

    public void settingsWarningDialogDismissed() {
        log("settings warning dialog dismissed");
    }

    public void settingsWarningDialogOk() {
        log("settings warning dialog ok");
    }

    public void settingsWarningDialogCancel() {
        log("settings warning dialog cancel");
    }

    public void voiceInputSettingEnabled() {
        log("voice input setting enabled");
    }

    public void voiceInputSettingDisabled() {
        log("voice input setting disabled");
    }
}
