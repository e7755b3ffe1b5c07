/*
 * Shows a text field and a close button, using the holo theme on Honeycomb and later; the button
 * finishes the activity.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PreferenceTest extends Activity implements View.OnClickListener {
	private EditText et;
	private Button btnClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      // Build.VERSION.SDK is a string, so it is parsed before the comparison, and the theme is
	      // set before setContentView so the layout uses it.
	      if( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
	    	  setTheme(R.style.honeycomb_holo);
	      }
		setContentView(R.layout.preference_test);

	      et = (EditText) findViewById(R.id.textInput);
	      
	     btnClose = (Button) findViewById(R.id.closeBtn);
	     btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == btnClose)
			finish();		
	}
}
