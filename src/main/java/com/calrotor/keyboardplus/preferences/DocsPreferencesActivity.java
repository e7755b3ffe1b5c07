/*
 * Documentation and contact screen: five entries open fixed web pages through setOpenUrlIntent
 * from the base class, and the contact entry opens a send intent addressed to the support mailbox
 * with the subject "Thumb Keyboard".
 */
package com.calrotor.keyboardplus.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.calrotor.keyboardplus.R;

public class DocsPreferencesActivity extends PreferenceActivityBase {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences_docs);

		setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_documentation"));
		setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_contact"));
		
		setOpenUrlIntent(findPreference("shortcuts"), "http://www.keyboard-vendor.example/keyboard-shortcuts");
		setOpenUrlIntent(findPreference("faq"), "http://www.keyboard-vendor.example/thumb-keyboard-faq");
		setOpenUrlIntent(findPreference("quick_start_guide"), "http://www.keyboard-vendor.example/thumb-keyboard-quick-start-guide");
		setOpenUrlIntent(findPreference("comprehensive_guide"), "http://www.keyboard-vendor.example/comprehensive-guide");
		setOpenUrlIntent(findPreference("follow_twitter"), "http://twitter.com/intent/user?screen_name=ExampleVendor");
		
		Preference contact_support = findPreference("contact_support");
		// The intent is attached with setIntent, so the preference framework starts it on click.
		// The text/html type lets the system offer apps that send that type, such as mail clients.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@keyboard-vendor.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Thumb Keyboard");
		contact_support.setIntent(emailIntent);	    
	}
}
