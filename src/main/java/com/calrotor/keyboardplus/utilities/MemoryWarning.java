/*
 * Shows a notice that resets the keyboard to the default theme background. The "custom_background"
 * flag is cleared in onCreate, as soon as the screen appears. The OK button only shows a
 * confirming toast and closes the screen.
 */
package com.calrotor.keyboardplus.utilities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calrotor.keyboardplus.R;

public class MemoryWarning extends Activity implements View.OnClickListener {

    private Button btnOK;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.honeycomb_holo);
        } else {
            setTheme(R.style.dialog);
        }
        setContentView(R.layout.memory_warning);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = prefs.edit();
        // The reset happens before any user action. The flag is already false even if the screen
        // is left without pressing OK.
        editor.putBoolean("custom_background", false);
        editor.commit();
        btnOK = (Button) findViewById(R.id.OK);
        btnOK.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // OK is the only registered click target. The check keeps other views from closing the
        // screen.
        if (v == btnOK) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Background set back to default theme background",
                    Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
    }

}
