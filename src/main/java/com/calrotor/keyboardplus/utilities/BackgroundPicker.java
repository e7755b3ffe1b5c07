/*
 * Activity with no layout of its own that opens the system chooser for an image. On a successful
 * pick it stores the image's file path in the default shared preferences and turns the custom
 * background on. It finishes after every result, whether or not anything was saved, so it only
 * bridges the settings and the picker.
 */
package com.calrotor.keyboardplus.utilities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

/**
 * Lets the user pick an image and makes it the keyboard's custom background.
 */
public class BackgroundPicker extends Activity {
    /**
     * Request code that ties the chooser's result back to this activity in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, a missing intent or an intent without a uri leaves both preferences
        // untouched.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            String path = getPath(data.getData());
            // When no file path can be found, nothing is written, so any earlier background and
            // its flag stay as they were.
            if (path != null) {
                // Both keys go into a single commit, which writes synchronously before finish
                // runs.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("custom_background_path", path)
                        .putBoolean("custom_background", true)
                        .commit();
            }
        }
        finish();
    }

    /**
     * The file behind a picked image: the media store's file for a content uri, else the uri's
     * own path.
     */
    private String getPath(Uri uri) {
        // For a content uri, the first row's DATA column is read. The cursor is closed in finally,
        // even when moveToFirst finds no row, and a null cursor or an empty result gives null.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri,
                    new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
        // For other schemes the uri's own path is used; for example, a file uri for /sdcard/a.png
        // yields /sdcard/a.png.
        return uri.getPath();
    }
}
