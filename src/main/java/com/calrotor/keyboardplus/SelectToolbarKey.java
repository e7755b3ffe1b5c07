/*
 * Shows toolbar keys in an expandable list grouped by key group. addKey first gathers keys into
 * the flat m_toolbarkeys list. Each key is then handed to KeyListAdapter.addItem, which files it
 * under its group in the groups and children lists that the adapter shares with the activity, and
 * notifyDataSetChanged redraws the list. getMods and the returnRes runnable form a second path
 * that adds keys, waits, and then repeats the same hand-over on the UI thread before dismissing
 * the progress dialog. Child clicks look keys up by group and child position in those shared
 * lists.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SelectToolbarKey extends Activity {
	SharedPreferences prefs;
	boolean callSetupMenu;
	ExpandableListView listView;

	/**
	 * These lists are static, so every instance shares them, and each onCreate replaces them with
	 * new empty lists.
	 */
	static ArrayList<Drawable> previews = null;
	static ArrayList<String> previewnames = null;

	private final String TAG = "SGS Select Bat Mod";

	private ProgressDialog m_ProgressDialog = null;
	private KeyListAdapter m_adapter;
	private Runnable viewToolbarKeys;
	private ArrayList<ToolbarKey> m_toolbarkeys = null;
	private ArrayList<ArrayList<ToolbarKey>> children = null;
	private ArrayList<String> groups = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_key);
		ExpandableListView listView;
		listView = (ExpandableListView) findViewById(R.id.listViewToolbarKeys);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View view,
					int groupPosition, int childPosition, long id) {
				// children is the same list the adapter fills, so the positions from the view
				// index it directly. Returning true marks the click as handled.
				ToolbarKey key = children.get(groupPosition).get(childPosition);
				return true;
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		m_toolbarkeys = new ArrayList<ToolbarKey>();
		previews = new ArrayList<Drawable>();
		previewnames = new ArrayList<String>();
		groups = new ArrayList<String>();
		children = new ArrayList<ArrayList<ToolbarKey>>();
		this.m_adapter = new KeyListAdapter(this, groups, children);
		listView.setAdapter(this.m_adapter);

		this.addKey("Symbols", " ", "a1", 89, null);
		this.addKey("Symbols", "x", "a2", 75, null);
		this.addKey("Stabiel", "yy", "z", 89, null);
		this.addKey("Stabiel", "yyy", "z2", 89, null);
		// For example, the four keys above give groups [Symbols, Stabiel] and children [[a1, a2],
		// [z, z2]], because addItem keeps groups in first-seen order and keys in insertion order
		// within each group.
		if (m_toolbarkeys != null && m_toolbarkeys.size() > 0) {
			m_adapter.notifyDataSetChanged();
			for (int i = 0; i < m_toolbarkeys.size(); i++) {
				m_adapter.addItem(m_toolbarkeys.get(i));
			}
		}
		m_adapter.notifyDataSetChanged();
	}

	private void getMods() {
		try {
			this.addKey("Symbols", " ", ";", 89, null);
			this.addKey("Symbols", "x", "x", 75, null);
			// The sleep blocks whichever thread calls getMods for one second. returnRes is posted
			// even after an exception, because runOnUiThread comes after the try block.
			Thread.sleep(1000);
			Log.i("ARRAY", "" + m_toolbarkeys.size());
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
		}
		runOnUiThread(returnRes);
	}

	private Runnable returnRes = new Runnable() {
		public void run() {
			// The adapter and its lists are changed here on the UI thread, which is why getMods
			// posts this runnable instead of touching the adapter itself.
			if (m_toolbarkeys != null && m_toolbarkeys.size() > 0) {
				m_adapter.notifyDataSetChanged();
				for (int i = 0; i < m_toolbarkeys.size(); i++)
					m_adapter.addItem(m_toolbarkeys.get(i));
			}
			m_ProgressDialog.dismiss();
			m_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Collects a key for the list; its label is also the text it types.
	 */
	private void addKey(String keyGroup, String keyDescription, String keyLabel,
			int keyCode, Drawable keyIcon) {
		ToolbarKey key = new ToolbarKey(keyGroup, keyDescription, keyLabel, keyCode, keyLabel, null);
		// Only whether an icon was given is recorded, and the key is built with null in place of
		// the drawable.
		key.hasIcon(keyIcon != null);
		m_toolbarkeys.add(key);
	}

	/**
	 * Opens the URL, casts its content to an InputStream and decodes it into a Drawable. Any
	 * failure, including content that is not a stream, is printed and yields null.
	 */
	private Drawable LoadImageFromWeb(String url) {
		Drawable d;
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			return null;
		}
		return d;
	}

	/**
	 * On selecting single list item
	 * */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the flat m_toolbarkeys list, not a group or child position.
		ToolbarKey key = m_toolbarkeys.get(position);
		finish();
	}

	public class KeyListAdapter extends BaseExpandableListAdapter {
		private Context context;
		private ArrayList<String> groups;
		private ArrayList<ArrayList<ToolbarKey>> children;

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public KeyListAdapter(Context context, ArrayList<String> groups,
				ArrayList<ArrayList<ToolbarKey>> children) {
			this.context = context;
			this.groups = groups;
			this.children = children;
		}

		/**
		 * Groups get positions in first-seen order. children gets a new inner list only when it is
		 * shorter than index + 1, so it stays parallel to groups while both grow only here. For
		 * example, a third group at index 2, with two child lists present, adds a third list,
		 * while a key of an existing group goes straight into that group's list.
		 */
		public void addItem(ToolbarKey mod) {
			if (!groups.contains(mod.getKeyGroup())) {
				groups.add(mod.getKeyGroup());
			}
			int index = groups.indexOf(mod.getKeyGroup());
			if (children.size() < index + 1) {
				children.add(new ArrayList<ToolbarKey>());
			}
			children.get(index).add(mod);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses convertView when the list offers one and inflates row_mod otherwise. Only the
		 * description text is filled in, and a row without description_field is left as inflated.
		 */
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) SelectToolbarKey.this
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_mod, null);

			}
			ToolbarKey tbkey = (ToolbarKey) getChild(groupPosition,
					childPosition);
			if (tbkey != null) {
				TextView descriptionField = (TextView) v
						.findViewById(R.id.description_field);
				if (descriptionField != null) {
					descriptionField.setText(tbkey.getKeyDescription());
				}
			}
			return v;
		}

		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Uses the same recycling as getChildView, with group_layout, whose tvGroup shows the
		 * group name.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String group = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater inf = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inf.inflate(R.layout.group_layout, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
			tv.setText(group);
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
