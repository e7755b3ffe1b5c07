/*
 * Shows a dialog-styled error screen, themed Holo from Honeycomb onward and as a plain dialog
 * before that. Its only button asks the system to uninstall the com.calrotor.keyboardplus package
 * and then closes the screen.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class UpdateError extends Activity implements View.OnClickListener {
	Button btnUninstall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.honeycomb_holo);
		else
			setTheme(R.style.dialog);

		setContentView(R.layout.update_error);

		btnUninstall = (Button) this.findViewById(R.id.btnUninstall);
		btnUninstall.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == btnUninstall) {
			Uri packageURI = Uri
					.parse("package:com.calrotor.keyboardplus");
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			startActivity(uninstallIntent);
			// Finishing right after the uninstall request is sent removes this screen from the
			// back stack, so the user does not come back to it.
			finish();
		}
	}

}
