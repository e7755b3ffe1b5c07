/*
 * Lists the rows of the substitutions table, each pairing a text with its substitution and sorted
 * by text, and lets the user add, edit and delete them. Add comes from the options menu. Tapping a
 * row opens a context menu with Edit and Delete, and each choice opens a confirmation dialog. On
 * OK the matching processAdd, processEdit or processDelete method writes through the dictionary's
 * writable database. It then requeries the one shared cursor, so the adapter bound to that cursor
 * redraws the list. onCreate opens the dictionary and cursor, and onDestroy closes them.
 */
package com.calrotor.keyboardplus.preferences;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.calrotor.keyboardplus.R;
import com.calrotor.keyboardplus.TextSubstitutionsDictionary;

public class TextSubstitutionsActivity extends ListActivity
{
	/**
	 * Offsets from Menu.FIRST. ADD_ID is used only in the options menu; EDIT_ID and DELETE_ID only
	 * in the context menu.
	 */
	private static final int ADD_ID = Menu.FIRST + 1;
	private static final int EDIT_ID = Menu.FIRST + 2;
	private static final int DELETE_ID = Menu.FIRST + 3;
	private TextSubstitutionsDictionary db = null;
	private Cursor substitutionsCursor = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		db = new TextSubstitutionsDictionary(this);
		
		SQLiteDatabase sdb = db.getReadableDatabase();
		
		// The _ID column gives the adapter its row ids, which come back as info.id in the context
		// menu handlers.
		substitutionsCursor = sdb.rawQuery("SELECT _ID, text, substitution FROM substitutions ORDER BY text", null);

		// Map Cursor columns to views defined in the XML files
		String[] fromColumns = new String[] { "text", "substitution" };
		int[] toViews = new int[] { R.id.text, R.id.substitution };

		ListAdapter substitutionsAdapter = new CursorListAdapter(
				this,
				R.layout.textsubstitutions_list_row,
				substitutionsCursor,
				fromColumns,
				toViews);
		setListAdapter(substitutionsAdapter);

		// Needed for openContextMenu in onListItemClick and for long presses to show Edit and
		// Delete.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		this.substitutionsCursor.close();
		this.db.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Makes a plain tap open the same menu as a long press.
		openContextMenu(v);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, ADD_ID, 0, "Add").setIcon(R.drawable.ic_menu_add).setAlphabeticShortcut('a');
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch (item.getItemId())
		{
		case ADD_ID:
		{
			add();
			result = true;
			break;
		}
				
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// info.id is the database row id of the pressed row, not its list position.
		Cursor c = getRecord(info.id);
		
		// Column 0 of getRecord is text, so the menu is titled with the text being replaced.
		menu.setHeaderTitle(c.getString(0));
		
		menu.add(0, EDIT_ID, 0, "Edit").setAlphabeticShortcut('e');
		menu.add(0, DELETE_ID, 0, "Delete").setAlphabeticShortcut('d');
		
		c.close();
	}
	
	public Cursor getTitle2(long rowId) throws SQLException {
		
		String query = "SELECT text FROM substitutions" + " WHERE " + "_id" + "=" + rowId; 
		SQLiteDatabase mydb = db.getReadableDatabase();
		Cursor mCursor =
			mydb.rawQuery(query, null);
    if (mCursor != null) {
		        mCursor.moveToFirst();
    }
    return mCursor;

}
	
	/**
	 * Returns text at column 0 and substitution at column 1, with the cursor already on its first
	 * row so callers can read it directly. The caller must close the cursor.
	 */
	public Cursor getRecord(long rowId) throws SQLException
	{
		String[] result_columns = new String[] { "text", "substitution" };
		String where = "_id" + "=" + rowId;
		String[] where_args = null;
		String groupBy = null;
		String having = null;
		String order = "text";

		SQLiteDatabase rdb = db.getReadableDatabase();
		
		Cursor cursor =
			rdb.query("substitutions", result_columns,
				where, where_args, groupBy, having, order);

		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		
		switch (item.getItemId())
		{
		case EDIT_ID:
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			edit(info.id);
			result = true;
			break;
		}
				
		case DELETE_ID:
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			delete(info.id);
			result = true;
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void add()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		// Add and edit share this layout. DialogWrapper reads the fields only when OK is pressed.
		final View addView = factory.inflate(R.layout.textsubstitutions_add_edit, null);
		
		final DialogWrapper wrapper = new DialogWrapper(addView);
		
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.subst_add_title)
			.setView(addView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					processAdd(wrapper);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.show();
	}
	
	private void edit(final long rowId)
	{
		// Only positive ids open the dialog; any other id does nothing.
		if (rowId > 0)
		{
		LayoutInflater factory = LayoutInflater.from(this);
		final View addView = factory.inflate(R.layout.textsubstitutions_add_edit, null);
		
		// The record is read and closed before the dialog opens, so the fields start with the
		// stored values.
		final Cursor c = getRecord(rowId);

		final DialogWrapper wrapper = new DialogWrapper(addView);
		wrapper.setText(c.getString(0));
		wrapper.setSubstitution(c.getString(1));
		c.close();
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.subst_edit_title)
			.setView(addView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// rowId is captured by the listener, so the row edited is the one pressed even
					// though the dialog outlives this call.
					processEdit(rowId, wrapper);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.show();
		}
	}
	
	private void delete(final long rowId)
	{
		if (rowId > 0)
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.subst_delete_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						processDelete(rowId);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.show();
		}
	}
	
	private void processAdd(DialogWrapper wrapper)
	{
		ContentValues values = new ContentValues(2);
		values.put("text", wrapper.getText());
		values.put("substitution", wrapper.getSubstitution());
		
		SQLiteDatabase wdb = db.getWritableDatabase();

		// Both columns are always put, so the row stores whatever the fields hold, including empty
		// strings.
		wdb.insert("substitutions", "text", values);
		
		// Refreshes the shared cursor so the adapter shows the change without a new query.
		substitutionsCursor.requery();
	}
	
	private void processDelete(long rowId)
	{
		String[] whereArgs = { String.valueOf(rowId) };
		
		SQLiteDatabase wdb = db.getWritableDatabase();

		// The id is passed as a bound argument for the placeholder.
		wdb.delete("substitutions", "_ID=?", whereArgs);
		
		substitutionsCursor.requery();
	}
	
	private void processEdit(long rowId, DialogWrapper wrapper)
	{
		String where = "_id" + "=" + rowId;
		String[] whereArgs = null;
		
		ContentValues values = new ContentValues(2);
		values.put("text", wrapper.getText());
		values.put("substitution", wrapper.getSubstitution());
		
		SQLiteDatabase wdb = db.getWritableDatabase();

		wdb.update("substitutions", values, where, whereArgs);
		
		substitutionsCursor.requery();
	}

	public class CursorListAdapter extends SimpleCursorAdapter
	{
		// Alternating translucent row backgrounds
		private int[] colors = new int[] { 0x30FFFFFF, 0x30808080 };

		public CursorListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to)
		{
			super(context, layout, c, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			// Rows alternate colors: position 3 gives 3 % 2 = 1, i.e. 0x30808080. The 0x30 alpha
			// makes both colors mostly transparent.
			int colorPos = position % colors.length;
			view.setBackgroundColor(colors[colorPos]);
			return view;
		}
	}

	/**
	 * Wraps the inflated add/edit view and reads and writes its two EditText fields.
	 */
	class DialogWrapper
	{
		EditText textField = null;
		EditText substitutionField = null;
		View base = null;

		DialogWrapper(View base)
		{
			this.base = base;
			// The substitution field is cached now. The text field is looked up on first use in
			// getTextField.
			substitutionField =
				(EditText)base.findViewById(R.id.substitution);
		}

		/**
		 * Looks the field up each time rather than using the cache; both lookups find the same
		 * view.
		 */
		void setText(CharSequence t)
		{
			((EditText)base.findViewById(R.id.text)).setText(t);
		}
		
		void setSubstitution(CharSequence t)
		{
			((EditText)base.findViewById(R.id.substitution)).setText(t);
		}
		
		String getText()
		{
			return (getTextField().getText().toString());
		}
		
		String getSubstitution()
		{
			return (getValueField().getText().toString());
		}

		private EditText getTextField()
		{
			if (textField == null)
			{
				textField = (EditText)base.findViewById(R.id.text);
			}

			return textField;
		}

		private EditText getValueField()
		{
			if (substitutionField == null)
			{
				substitutionField =
					(EditText)base.findViewById(R.id.substitution);
			}

			return substitutionField;
		}
	}
}
