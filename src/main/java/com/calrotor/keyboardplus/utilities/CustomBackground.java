/*
 * Shows a dialog for choosing the keyboard background. The choice between the theme's own image
 * and a custom one is recorded in the "custom_background" preference. Choosing the theme
 * background clears that flag at once. Choosing a custom one hands off to BackgroundPicker, and
 * the link opens a web page in a browser. The label shows which mode the stored flag currently
 * selects.
 */
package com.calrotor.keyboardplus.utilities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrotor.keyboardplus.R;

public class CustomBackground extends Activity implements View.OnClickListener {

    private String selectedImagePath;
    private Button btnThemeBG;
    private Button btnCustomBG;
    private TextView backgroundsLink;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private TextView txtCurrentBG;
    private static final int SELECT_PICTURE = 1;
    private String backgroundPath;
    private String filemanagerstring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it. API 11 and above
        // get the holo style; older versions get the dialog style.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.honeycomb_holo);
        } else {
            setTheme(R.style.dialog);
        }
        setContentView(R.layout.select_background);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // One editor is kept for the activity's lifetime and reused by onClick.
        editor = prefs.edit();
        btnThemeBG = (Button) findViewById(R.id.btnThemeBG);
        btnCustomBG = (Button) findViewById(R.id.btnCustomBG);
        txtCurrentBG = (TextView) findViewById(R.id.txtSelectedBG);
        backgroundsLink = (TextView) findViewById(R.id.backgroundsLink);
        backgroundsLink.setOnClickListener(this);
        btnThemeBG.setOnClickListener(this);
        btnCustomBG.setOnClickListener(this);

        // Display the current background that the user selected
        if (prefs.getBoolean("custom_background", false) == true) {
            txtCurrentBG.setText("Current Background: Custom Background");
        } else {
            txtCurrentBG.setText("Current Background: Default Theme Background");
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks are told apart by comparing the view against the stored widgets. Views not listed
        // fall through and do nothing.
        if (v == btnThemeBG) {
            editor.putBoolean("custom_background", false);
            // commit writes synchronously, so the flag is stored before the toast and finish.
            editor.commit();
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Background set to default theme background",
                    Toast.LENGTH_LONG);
            toast.show();
            finish();
        } else if (v == btnCustomBG) {
            Intent intent = new Intent(CustomBackground.this, BackgroundPicker.class);
            // This activity finishes right after the picker starts, so returning from the picker
            // does not come back here. The flag is not changed on this path.
            startActivity(intent);
            finish();
        } else if (v == backgroundsLink) {
            // This is a plain VIEW intent on a web URI, handled by whatever browser the system
            // resolves. This activity stays open.
            Intent i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse("http://www.keyboard-vendor.example/backgrounds"));
            startActivity(i);
        }
    }


}
