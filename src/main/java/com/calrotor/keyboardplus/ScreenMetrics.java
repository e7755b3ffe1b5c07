/*
 * Writes the default display's height, width and density into default shared preferences under
 * fixed keys, then closes at once without showing any layout.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class ScreenMetrics extends Activity {
	private static final String TAG = "Thumb Keyboard";
	SharedPreferences sharedPreferences;
	static int mDensity;
	SharedPreferences.Editor editor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	editor = sharedPreferences.edit();
	DisplayMetrics displaymetrics = new DisplayMetrics();

	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

	editor.putInt("resolution_height", displaymetrics.heightPixels); 
	editor.putInt("resolution_width", displaymetrics.widthPixels);
	editor.putInt("density", displaymetrics.densityDpi);
	// commit writes synchronously, so the values are stored before finish runs.
	editor.commit();
	
	finish();
	
	}

}
