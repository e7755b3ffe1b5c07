/*
 * Edits the label and text of one shortcut button, whose index is read once from
 * LatinIME.currentEditedShortcutButton, so that field must be set before this activity starts.
 * Both fields are filled from LatinIME.dataPrefs under "sc<index>_name" and "sc<index>_shortcut",
 * defaulting to empty. Save writes both back and closes the screen, and Cancel closes it without
 * writing.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditShortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A theme is set only on Honeycomb and later, using the light variant when
		// KeyboardSwitcher.mCurrentTheme is "iPad". That field must be non-null here.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (KeyboardSwitcher.mCurrentTheme.equals("iPad")) {
				setTheme(R.style.honeycomb_holo_light);
			} else {
				setTheme(R.style.honeycomb_holo);
			}
		}
		
		setContentView(R.layout.edit_shortcut);
		final EditText buttonTitleEdit = (EditText) findViewById(R.id.buttonText);
		final EditText buttonShortcutEdit = (EditText) findViewById(R.id.buttonShortcut);
		Button cancelButton = (Button) findViewById(R.id.btCancel);
		Button saveButton = (Button) findViewById(R.id.btSave);
		// Captured as a final local so the save listener writes to the same index it loaded, even
		// if the static field changes later.
		final int currentButton = LatinIME.currentEditedShortcutButton;
		buttonTitleEdit.setText(LatinIME.dataPrefs.getString("sc"+currentButton+"_name", ""));
		buttonShortcutEdit.setText(LatinIME.dataPrefs.getString("sc"+currentButton+"_shortcut", ""));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	    		SharedPreferences.Editor editor = LatinIME.dataPrefs.edit();
	    		editor.putString("sc"+currentButton+"_name", buttonTitleEdit.getText().toString());
	    		editor.putString("sc"+currentButton+"_shortcut", buttonShortcutEdit.getText().toString());
	    		// commit writes synchronously, so the values are stored before the activity
	    		// finishes.
	    		editor.commit();
				EditShortcut.this.finish();
			} });
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditShortcut.this.finish();
			} });
	}

}
