/*
 * Lets the user pick a keyboard layout from seven radio buttons. onCreate reads the "layout"
 * preference, checks the button that matches it, and only then starts listening for changes. Any
 * later change, whatever the choice, raises a notice dialog, and dismissing that dialog ends the
 * activity. The Cancel button ends it directly. The layout helper maps the other way, from a
 * button id back to a layout constant.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class LayoutSelection extends Activity implements
		RadioGroup.OnCheckedChangeListener {
	SharedPreferences sp;
	int mLayoutChoice;
	RadioGroup mRadioGroup;
	RadioButton r1;
	RadioButton r2;
	RadioButton r3;
	RadioButton r4;
	RadioButton r5;
	RadioButton r6;
	RadioButton r7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_layout);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds the layout number as a string, and "1" is used when it is unset.
		// Integer.valueOf throws NumberFormatException if the string holds non-digits, and a
		// number that matches no case below leaves every button unchecked.
		int layout = Integer.valueOf(sp.getString("layout", "1"));

		mRadioGroup = (RadioGroup) findViewById(R.id.group1);
		r1 = (RadioButton) findViewById(R.id.option1);
		r2 = (RadioButton) findViewById(R.id.option2);
		r3 = (RadioButton) findViewById(R.id.option3);
		r4 = (RadioButton) findViewById(R.id.option4);
		r5 = (RadioButton) findViewById(R.id.option5);
		r6 = (RadioButton) findViewById(R.id.option6);
		r7 = (RadioButton) findViewById(R.id.option7);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				LayoutSelection.this.finish();

			}
		});
		// The stored layout number maps to the radio buttons in a different order
		switch (layout) {
		case KeyboardSwitcher.THUMB_LARGE:
			r2.setChecked(true);
			break;
		case KeyboardSwitcher.THUMB_COMPACT:
			r3.setChecked(true);
			break;
		case KeyboardSwitcher.QWERTY_STANDARD:
			r1.setChecked(true);
			break;
		case KeyboardSwitcher.THUMB_TABLET10:
			r7.setChecked(true);
			break;
		case KeyboardSwitcher.TABLET7_LARGE_SPLIT:
			r5.setChecked(true);
			break;
		case KeyboardSwitcher.THUMB_TABLET5:
			r4.setChecked(true);
			break;
		case KeyboardSwitcher.THUMB_COMPACT_TABLET7:
			r6.setChecked(true);
			break;
		}
		// The listener is registered after the initial setChecked call so that restoring the saved
		// choice does not itself raise the notice and close the screen.
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Returns the layout constant for a radio button id, mirroring the switch in onCreate, and
	 * returns 0 for an id that is none of the seven options.
	 */
	private int layout(int choice) {

		switch (choice) {

		case R.id.option1:
			return KeyboardSwitcher.QWERTY_STANDARD;
		case R.id.option2:
			return KeyboardSwitcher.THUMB_LARGE;
		case R.id.option3:
			return KeyboardSwitcher.THUMB_COMPACT;
		case R.id.option4:
			return KeyboardSwitcher.THUMB_TABLET5;
		case R.id.option5:
			return KeyboardSwitcher.TABLET7_LARGE_SPLIT;
		case R.id.option6:
			return KeyboardSwitcher.THUMB_COMPACT_TABLET7;
		case R.id.option7:
			return KeyboardSwitcher.THUMB_TABLET10;
		default:
			return 0;
		}
	}

	/**
	 * Any change of selection shows the notice, and closing the notice finishes the activity.
	 */
	public void onCheckedChanged(RadioGroup group, int choice) {

		// The positive button has no listener, so OK only dismisses the dialog. The dismiss
		// listener is attached to the dialog that show returns, and a cancel with the back key
		// also ends in a dismiss, so both ways of closing it call finish.
		new AlertDialog.Builder(LayoutSelection.this).setMessage(
				"In this beta for Xoom tablets only the 10 inch layout is selectable.").
				setPositiveButton("OK", null).setTitle("Thumb Keyboard 4.0 beta - Xoom ").show()
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
	}

}
