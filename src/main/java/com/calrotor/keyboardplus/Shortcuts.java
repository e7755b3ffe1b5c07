/*
 * Shows seven shortcut slots as buttons. Each is wrapped in a ShortcutButton with an id from 1 to
 * 7 and kept in the buttons array at index id - 1. A tap on a slot passes its shortcut to LatinIME
 * through a static field and closes the screen. A long press opens a context menu whose Edit item
 * records the slot id in another LatinIME static field and starts EditShortcut. menuButton carries
 * the pressed slot from the menu to onResume, which rebuilds that slot's wrapper.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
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
	private ShortcutButton[] buttons;
	/** The slot whose context menu is open. */
	private ShortcutButton menuButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortcuts);
		bt1 = new ShortcutButton((Button) this.findViewById(R.id.bt1), 1);
		bt2 = new ShortcutButton((Button) this.findViewById(R.id.bt2), 2);
		bt3 = new ShortcutButton((Button) this.findViewById(R.id.bt3), 3);
		bt4 = new ShortcutButton((Button) this.findViewById(R.id.bt4), 4);
		bt5 = new ShortcutButton((Button) this.findViewById(R.id.bt5), 5);
		bt6 = new ShortcutButton((Button) this.findViewById(R.id.bt6), 6);
		bt7 = new ShortcutButton((Button) this.findViewById(R.id.bt7), 7);
		buttons = new ShortcutButton[] { bt1, bt2, bt3, bt4, bt5, bt6, bt7 };
		for (int i = 0; i < buttons.length; i++) {
			// The index is copied to a final local for the listener, which reads buttons[slot] at
			// click time and so sees any wrapper that onResume has replaced.
			final int slot = i;
			// A tap on a filled slot hands its text to the keyboard, which types it into the field
			// it serves once that field has the keyboard again.
			buttons[i].getButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A slot with an empty shortcut ignores the tap, and the screen stays open.
					if (!buttons[slot].getButtonShortcut().equals("")) {
						LatinIME.shortcutToInsert = buttons[slot].getButtonShortcut();
						finish();
					}
				}
			});
			registerForContextMenu(buttons[i].getButton());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The slot opened in EditShortcut shows its new title, or the hint, when this screen comes back.
		if (menuButton != null) {
			menuButton = new ShortcutButton(menuButton.getButton(), menuButton.getButtonID());
			// Puts the new wrapper at index id - 1, for example slot 7 at index 6, so that the
			// slot's click listener uses it.
			buttons[menuButton.getButtonID() - 1] = menuButton;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// If no wrapper holds v, menuButton keeps its earlier value.
		for (ShortcutButton bt : buttons) {
			if (bt.getButton() == v) menuButton = bt;
		}
		menu.add(0, BUTTON_EDIT, 0, "Edit");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == BUTTON_EDIT && menuButton != null) {
			LatinIME.currentEditedShortcutButton = menuButton.getButtonID();
			startActivity(new Intent(this, EditShortcut.class));
			return true;
		}
		return super.onContextItemSelected(item);
	}
	

	/**
	 * Reads the slot's title and shortcut from preference keys built from its id, for example
	 * "sc3_name" and "sc3_shortcut" for slot 3, with each value "" when unset.
	 */
	private void getButtonData(ShortcutButton bt, SharedPreferences sp){		
		bt.setButtonTitle(sp.getString("sc"+bt.getButtonID()+"_name",""));
		bt.setButtonShortcut(sp.getString("sc"+bt.getButtonID()+"_shortcut",""));
	}

}
