package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

public class Shortcuts extends Activity  {
	private ShortcutButton bt1;
	private ShortcutButton bt2;
	private ShortcutButton bt3;
	private ShortcutButton bt4;
	private ShortcutButton bt5;
	private ShortcutButton bt6;
	private ShortcutButton bt7;
	private static final int BUTTON_EDIT = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortcuts);
		// The numbers 1..7 become the button ids used to build preference keys.
		bt1 = new ShortcutButton((Button) this.findViewById(R.id.bt1), 1);
		bt2 = new ShortcutButton((Button) this.findViewById(R.id.bt2), 2);
		bt3 = new ShortcutButton((Button) this.findViewById(R.id.bt3), 3);
		bt4 = new ShortcutButton((Button) this.findViewById(R.id.bt4), 4);
		bt5 = new ShortcutButton((Button) this.findViewById(R.id.bt5), 5);
		bt6 = new ShortcutButton((Button) this.findViewById(R.id.bt6), 6);
		bt7 = new ShortcutButton((Button) this.findViewById(R.id.bt7), 7);
	}
	

	/**
	 * Reads "sc<id>_name" and "sc<id>_shortcut"; for id 3 these are "sc3_name" and "sc3_shortcut".
	 * Missing keys give empty strings.
	 */
	private void getButtonData(ShortcutButton bt, SharedPreferences sp){		
		bt.setButtonTitle(sp.getString("sc"+bt.getButtonID()+"_name",""));
		bt.setButtonShortcut(sp.getString("sc"+bt.getButtonID()+"_shortcut",""));
	}

}
