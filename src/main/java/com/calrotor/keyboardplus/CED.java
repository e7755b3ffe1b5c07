/*
 * Shows a dialog-style screen saying the demo has expired. It offers an underlined link and a buy
 * button that open the app's store listing through a market: URI, and a button that opens the
 * system input method picker. onCreate wires all three views to this activity's onClick, which
 * tells them apart by reference. The buy and picker buttons close the screen, while the link
 * leaves it open.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class CED extends Activity implements View.OnClickListener {
    TextView market;
    Button btnBuy, btnInputMethod;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout uses it. VERSION.SDK is a
		// string, so it is parsed before it is compared with API level 11.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
			setTheme(R.style.honeycomb_holo);
		} else {
			setTheme(R.style.dialog);
		}
	    setContentView(R.layout.ced);
	    TextView tv1 = (TextView) findViewById(R.id.cnt1);
	    market = (TextView) findViewById(R.id.market);
	    tv1.setText("The demo version has expired!");

	    SpannableString marketMessage = new SpannableString("Click this link to go to the Google Play Store to purchase the unlimited version");
	    // The span runs from 0 to the full length, so the whole message is underlined to look like
	    // a link.
	    marketMessage.setSpan(new UnderlineSpan(), 0, marketMessage.length(), 0);
		market.setText(marketMessage);
	    market.setOnClickListener(this);
	    btnBuy = (Button) findViewById(R.id.btnBuy);
	    btnBuy.setOnClickListener(this);
	    btnInputMethod = (Button) findViewById(R.id.btnInputMethod);
	    btnInputMethod.setOnClickListener(this);
	}

	public void onClick(View v) {
	    if (v ==btnBuy) {
	    	launchMarket();
	    	finish();
	    } else if (v ==btnInputMethod) {
	        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        mgr. showInputMethodPicker();
	        
	    	finish();
	    } else if (v == market) {
	    	launchMarket();
 	    }
	}
    /**
     * Shared by the buy button and the link so that both open the same store URI.
     */
    public void launchMarket() {
	    	 Intent intent2 = new Intent(Intent.ACTION_VIEW);
	    	 intent2.setData(Uri.parse("market://details?id=com.calrotor.keyboardplus"));
	    	   startActivity(intent2);
    }
}
