/*
 * Receives the broadcast sent when the user picks an entry from one of the keyboard's suggestion
 * spans, and only logs the word before and the word after the pick at debug level. It keeps no
 * state and changes no text.
 */
package com.calrotor.keyboardplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calrotor.keyboardplus.compat.SuggestionSpanUtils;

/**
 * Told by the framework when a suggestion of one of the keyboard's spans is picked.
 */
public class SuggestionSpanPickedNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "SuggestionSpanPicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions that reach this receiver are ignored. The comparison is made on the
        // constant, so a null action gives false rather than throwing.
        if (SuggestionSpanUtils.ACTION_SUGGESTION_PICKED.equals(intent.getAction())) {
            Log.d(TAG, "Suggestion picked: "
                    + intent.getStringExtra(SuggestionSpanUtils.SUGGESTION_SPAN_PICKED_BEFORE) + " -> "
                    + intent.getStringExtra(SuggestionSpanUtils.SUGGESTION_SPAN_PICKED_AFTER));
        }
    }
}
