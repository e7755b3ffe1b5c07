/*
 * Shows how much of the demo period is left and offers the same store link and buy button, plus an
 * OK button that closes the screen. onCreate reads an install timestamp from default shared
 * preferences under the key "speed" and subtracts the elapsed time from a ten-day period. It then
 * splits the remainder into whole days and rounded hours, which formatString turns into text.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

public class CNT extends Activity implements View.OnClickListener {
    TextView market;
    Button btnBuy, btnOK;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
			setTheme(R.style.honeycomb_holo);
		} else {
			setTheme(R.style.dialog);
		}
	    setContentView(R.layout.cnt);	    

	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    // This is ten days in milliseconds, 864,000,000, which fits in an int.
	    int trialPeriod=10*24*60*60000;    
	    // If the key is missing, this is 0, so the elapsed time is the whole epoch time and the
	    // time left comes out negative.
	    Long firstInstall = sp.getLong("speed", 0);
	    Long now = new GregorianCalendar().getTimeInMillis();
	    double timeInstalled = (double)(now-firstInstall);
	    double timeLeftMs = trialPeriod-timeInstalled;
	    double daysInMs = 24*60*60000;
	    // The cast truncates toward zero. For example, 2.75 days left gives days 2, dayPart 0.75
	    // and hours round(18.0) = 18.
	    int days = (int)(timeLeftMs/daysInMs);
	    double timeLeftDaysPrecise = timeLeftMs/daysInMs;
	    double dayPart = (timeLeftDaysPrecise-days);
	    // Rounding can give 24, for example when dayPart is 0.99 (23.76 rounds to 24).
	    // formatString handles that case.
	    int hours = (int) Math.round(24.*dayPart);
	    
	    TextView tv1 = (TextView) findViewById(R.id.cnt1);
	    market = (TextView) findViewById(R.id.market);
	    tv1.setText("This demo will expire in "+formatString(days, hours));

	    SpannableString marketMessage = new SpannableString("Click this link to go to the Google Play Store to purchase the unlimited version");
	    marketMessage.setSpan(new UnderlineSpan(), 0, marketMessage.length(), 0);
		market.setText(marketMessage);
	    market.setOnClickListener(this);
	    btnBuy = (Button) findViewById(R.id.btnBuy);
	    btnBuy.setOnClickListener(this);
	    btnOK = (Button) findViewById(R.id.btnOK);
	    btnOK.setOnClickListener(this);
	}
	
	/**
	 * Builds a BigDecimal from the exact binary value of d and rescales it, rounding ties toward
	 * zero.
	 */
	public static double round(double d, int decimalPlace){
	    BigDecimal bd = new BigDecimal(d);
	    bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_DOWN);
	    return bd.doubleValue(); 
	  }
	
	private String formatString(int days, int hours) {
	    String s;
	    // Whole-day cases: days 3 with hours 24 becomes "4 days", days 3 with hours 0 gives "3
	    // days", and days 0 with hours 0 gives "less than a hour". Any other pair prints as, for
	    // example, "2 days and 18 hours".
	    if (hours==24 || hours==0) {
	        if (days==0 && hours == 0)
	            s = "less than a hour";
	        else {
	        	if (hours==24) days++;
	            s = days+day_plurial(days);
	        }
	    }
	    else
	        s = days+day_plurial(days)+" and "+hours+hour_plurial(hours);
	    return s;
	}
	/**
	 * Only exactly 1 is singular, so 0 and negative counts get the plural.
	 */
	private String day_plurial(int days) { return (days ==1 ? " day" : " days"); }
	private String hour_plurial(int hour) { return (hour ==1 ? " hour" : " hours"); }

	public void onClick(View v) {
	    if (v ==btnOK) finish();
	    else if (v ==btnBuy) {
	    	 Intent intent2 = new Intent(Intent.ACTION_VIEW);
	    	 intent2.setData(Uri.parse("market://details?id=com.calrotor.keyboardplus"));
	    	   startActivity(intent2);
	    	finish();
	    } else if (v == market) {
	    	 Intent intent2 = new Intent(Intent.ACTION_VIEW);
	    	 intent2.setData(Uri.parse("market://details?id=com.calrotor.keyboardplus"));
	    	   startActivity(intent2);
 	    }
	}

}
