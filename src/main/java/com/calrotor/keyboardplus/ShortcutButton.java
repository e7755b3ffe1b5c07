/*
 * Wraps a Button together with a shortcut id, title and shortcut text. The two-argument
 * constructor reads the title and shortcut from LatinIME.dataPrefs under "sc<ID>_name" and
 * "sc<ID>_shortcut", so ID 2 reads "sc2_name", and it labels the button. Only setButtonTitle
 * updates the button's text; the other setters change fields only.
 */
package com.calrotor.keyboardplus;

import android.graphics.Typeface;
import android.widget.Button;

public class ShortcutButton {
    private int mButtonID;
    private String mButtonTitle;
    private String mButtonShortcut;
    private Button button;
    
    public ShortcutButton(Button btn) {
    	button = btn;
    }
    public ShortcutButton(Button btn,int ID) {
    	button = btn;
    	mButtonID = ID;
    	mButtonTitle = LatinIME.dataPrefs.getString("sc" + ID + "_name", "");
    	mButtonShortcut = LatinIME.dataPrefs.getString("sc" + ID + "_shortcut", "");
    	// An empty or missing title shows italic placeholder text, and any other title is shown in
    	// bold.
    	if (mButtonTitle.equals("")) {
    		btn.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            btn.setText("long press to edit");
        }
    	else {
    		btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    		btn.setText(mButtonTitle);
    	}
    }
    /**
     * Unlike the two-argument constructor, this one leaves the button's text and typeface
     * untouched.
     */
    public ShortcutButton(Button btn, int ID, String title, String shortcut) {
    	button = btn;
    	mButtonID = ID;
    	mButtonTitle = title;
    	mButtonShortcut = shortcut;
    }
   
   public Button getButton() {
    	return button;
    }
    public int getButtonID() {
    	return mButtonID;
    }
    public String getButtonTitle() {
    	return mButtonTitle;
    }
    public String getButtonShortcut() {
    	return mButtonShortcut;
    }
    public void setButton(Button btn) {
    	button = btn;
    }
    public void setButtonID(int ID) {
    	mButtonID = ID;
    }
    public void setButtonTitle(String title) {
    	mButtonTitle = title;
    	button.setText(title);
    }
    public void setButtonShortcut(String shortcut) {
    	mButtonShortcut = shortcut;
    }

}
