/*
 * Static helpers for the keyboard. GCUtils is a shared counter that paces retries after memory
 * failures, and another helper counts the enabled input methods.
 */
package com.calrotor.keyboardplus;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public class LatinIMEUtil {

    /**
     * Counts the garbage collections tried after an OutOfMemoryError (or an InflateException) and
     * tells the caller whether one more attempt is worth it.
     */
    public static class GCUtils {
        private static final String TAG = "GCUtils";
        /** Tries allowed per reset; the keyboard view warns about memory at its third. */
        public static final int GC_TRY_COUNT = 5;
        /**
         * Milliseconds to sleep after each requested collection.
         */
        private static final long GC_INTERVAL = 100;
        private static final GCUtils sInstance = new GCUtils();
        /**
         * Shared through the single instance; it grows with each try until reset.
         */
        public int mGCTryCount = 0;

        public static GCUtils getInstance() {
            return sInstance;
        }

        public void reset() {
            mGCTryCount = 0;
        }

        /**
         * Logs the failure, counts a try, runs the collector and waits briefly; answers whether
         * another try is allowed.
         */
        public boolean tryGCOrWait(String metaData, Throwable t) {
            Log.w(TAG, "Try " + (mGCTryCount + 1) + " after " + metaData, t);
            mGCTryCount++;
            System.gc();
            try {
                Thread.sleep(GC_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupted wait ends the retries at once.
                return false;
            }
            // Tries 1 to 4 answer true; the fifth brings the count to 5 and answers false.
            return mGCTryCount < GC_TRY_COUNT;
        }
    }

    public static boolean hasMultipleEnabledIMEs(Context context) {
        // True when more than one input method is enabled, this one included.
        return ((InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList().size() > 1;
    }
}
