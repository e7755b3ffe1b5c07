/*
 * Shows a layout picker as radio buttons with an introduction text. A tap on any button closes the
 * picker and saves the matching KeyboardSwitcher layout constant as the "layout" preference.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SelectLayout extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Build.VERSION.SDK is a string and is parsed for the comparison; Honeycomb and later get
        // the holo theme, older versions the dialog theme, both applied before setContentView.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.honeycomb_holo);
        } else{
            setTheme(R.style.dialog);
        }
        setContentView(R.layout.select_layout_setup);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // One editor is shared by every click listener, and it is final so the anonymous classes
        // can capture it.
        final SharedPreferences.Editor editor = sp.edit();
        RadioGroup group = (RadioGroup) findViewById(R.id.group1);
        RadioButton r1 = (RadioButton) findViewById(R.id.option1);
        RadioButton r2 = (RadioButton) findViewById(R.id.option2);
        RadioButton r3 = (RadioButton) findViewById(R.id.option3);
        RadioButton r4 = (RadioButton) findViewById(R.id.option4);
        // option4_1 is a separate button between option4 and option5 and saves its own layout.
        RadioButton r4_1 = (RadioButton) findViewById(R.id.option4_1);
        RadioButton r5 = (RadioButton) findViewById(R.id.option5);
        RadioButton r6 = (RadioButton) findViewById(R.id.option6);
        RadioButton r7 = (RadioButton) findViewById(R.id.option7);
        TextView introduction = (TextView) findViewById(R.id.introduction);
        // Setting the text here replaces any text the layout file gives this view.
        introduction.setText("Please select a layout. You can always switch to another layout later. \nTo switch to another layout later, long-press the microphone key");

        // The stored layouts do not follow button order.
        r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only asks for the activity to close, so SaveLayout still runs later in
                // this same click.
                finish();
                SaveLayout(KeyboardSwitcher.QWERTY_STANDARD, editor);
            }
        });
        r2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.THUMB_LARGE, editor);
            }
        });
        r3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.THUMB_COMPACT, editor);
            }
        });
        r4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.QWERTY_TABLET5, editor);
            }
        });
        r4_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.THUMB_TABLET5, editor);
            }
        });
        r5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.TABLET7_NORMAL_SPLIT, editor);
            }
        });

        r6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.TABLET7_LARGE_SPLIT, editor);
            }
        });
        r7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SaveLayout(KeyboardSwitcher.THUMB_TABLET10, editor);
            }
        });
    }

    /**
     * The id is stored as a string, so layout id 3 is saved as "3". Each call also sets
     * custom_layout_combination to false and commits synchronously.
     */
    private void SaveLayout (int layoutID, SharedPreferences.Editor editor) {
        editor.putString("layout", Integer.toString(layoutID));
        editor.putBoolean("custom_layout_combination", false);
        editor.commit();
    }
}
