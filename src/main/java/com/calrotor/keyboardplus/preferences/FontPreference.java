/*
 * Shows a dialog listing fonts, with each row drawn in its own typeface, and stores the chosen
 * font name under this preference's key. onPrepareDialogBuilder loads the name and file arrays,
 * which pair up by index, and finds the stored name's row. FontAdapter draws the rows from those
 * arrays, and onClick saves the tapped name. getSummary reads the same key.
 */
package com.calrotor.keyboardplus.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.calrotor.keyboardplus.KeyboardSwitcher;
import com.calrotor.keyboardplus.R;

public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {
	private KeyboardSwitcher switcher;

	private String[] fontNames;

	/**
	 * Matched to fontNames by index, so it needs at least as many entries as fontNames.
	 */
	private String[] fontFiles;
	private Context mContext = null;

	public FontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		switcher = KeyboardSwitcher.getInstance();
		
		fontNames = mContext.getResources().getStringArray(R.array.font_names);
		fontFiles = mContext.getResources().getStringArray(R.array.font_files);
		
		// Uses "Theme default" when nothing is stored. If no name matches, row 0 stays checked.
		String selectedFont = getSharedPreferences().getString(getKey(), "Theme default");
		
		int checked_item = 0;
		
		// A later duplicate wins: with names {A, B, A} and A stored, row 2 is checked.
		for (int i = 0; i < fontNames.length; i++){
			String font = fontNames[i];
			if (font.equals(selectedFont)){
				checked_item = i;
			}
		}
	
		FontAdapter adapter = new FontAdapter();
		
		builder.setSingleChoiceItems(adapter, checked_item, this);
		// With no positive button a tap goes straight to onClick, which saves and dismisses.
		builder.setPositiveButton(null, null);
	}
	public class FontAdapter extends BaseAdapter { 
	     public int getCount() { return fontNames.length; } 
	     public Object getItem(int position) { return fontNames[position]; } 
	     public long getItemId(int position) { return position; } 
	     public View getView(int position, View convertView, ViewGroup parent) { 
	         View view = convertView;
	         if (view == null) {
	        	 LayoutInflater inflater =
	        		 (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view =
	        				 inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
	         }
	         if (view != null) {
	             CheckedTextView tv = (CheckedTextView)view.findViewById(android.R.id.text1); 
	             if (position >= 0){
		             Typeface tface = null;
		             // The first entry is the theme's own font, the rest come from assets
		             if (position == 0){
		            	 tface = switcher.getDefaultThemeFont();
		             }else{
						// Loaded from the assets each time a row is bound, e.g. row 2 reads
						// "fonts/" plus fontFiles[2].
						tface =
								Typeface.createFromAsset(getContext().getAssets(),
										"fonts/" + fontFiles[position]);
		             }
		             tv.setTypeface(tface);
	             }
	             tv.setText(fontNames[position]);
	         }
	         return view; 
	     } 
	
	}

	public void onClick(DialogInterface dialog, int which) {
		// Ignores indexes that are not list rows, such as the negative dialog button ids.
		if (which < 0 || which >= fontNames.length) {
			return;
		}
		
		String selectedFont = fontNames[which];
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(getKey(), selectedFont);
		editor.commit();
		
		dialog.dismiss();
	}
	
	public void setSummary() {
		super.setSummary(getSummary());
	}
	
	@Override
	public String getSummary() {
		// A stored "Serif" gives "Serif font"; with nothing stored it gives "Theme default font".
		return getSharedPreferences().getString(getKey(), "Theme default") + " font";
	}
}
