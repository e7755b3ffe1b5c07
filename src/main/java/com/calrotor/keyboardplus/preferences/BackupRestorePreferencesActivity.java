/*
 * Offers four preference entries that back up or restore the app's settings file and its
 * text-shortcut file by copying them between the private shared_prefs directory and a
 * ThumbKeyboard folder on external storage. Each entry first shows a confirmation dialog, and only
 * its OK button starts the matching AsyncTask. Each task shows a progress dialog, does the file
 * work in doInBackground and returns a message string, which onPostExecute shows as a toast. After
 * a successful restore the process is ended, so the replaced file is read again on the next start.
 */
package com.calrotor.keyboardplus.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.calrotor.keyboardplus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class BackupRestorePreferencesActivity extends PreferenceActivityBase {
	private static final String NAMESPACE = "com.calrotor.keyboardplus";
	/**
	 * The backup file names inside the external ThumbKeyboard folder; the restore tasks look for
	 * exactly these names, so backup and restore must stay in step.
	 */
	private static final String PREF_BACKUP_FILENAME = "tkb_settings.xml";
	/**
	 * Appended to the app's data directory, giving
	 * <dataDir>/shared_prefs/com.calrotor.keyboardplus_preferences.xml, the file that holds this
	 * package's default SharedPreferences.
	 */
	private static final String PREF_FILENAME = "/shared_prefs/" + NAMESPACE + "_preferences.xml";
	private static final String DATA_BACKUP_FILENAME = "tkb_shortcuts.xml";
	private static final String DATA_FILENAME = "/shared_prefs/data.xml";
	private String mMsg;
	private SharedPreferences prefs;
	/**
	 * Holds this activity so the anonymous listeners and inner tasks can build dialogs and toasts
	 * with it.
	 */
	private Context mContext;
	private boolean shouldRestart = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences_backup_restore);

		setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_settings"));
		setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_textshortcuts"));

		prefs = getPreferenceManager().getSharedPreferences();
		mContext = this;

		Preference backupSettings = findPreference("backup_settings");
		// All four click listeners follow one pattern. Each builds a confirmation dialog and
		// starts its task only from the positive button; the empty negative handler just lets the
		// dialog close. Returning true marks the click as handled.
		backupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setTitle("Thumb Keyboard data backup");
				alertDialog.setMessage(getResources().getString(R.string.message_dialog_backup_settings));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								// A new task object is made on every confirm, because an AsyncTask
								// instance can be executed only once.
								new BackupSettings().execute();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
				alertDialog.show();
				return true;
			}
		});

		Preference restoreSettings = findPreference("restore_settings");
		restoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setTitle("Thumb Keyboard data restore");
				alertDialog.setMessage(getResources().getString(R.string.message_dialog_restore_settings));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								new RestoreSettings().execute();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
				alertDialog.show();
				return true;
			}
		});

		Preference backupTextShortcuts = findPreference("backup_textshortcuts");
		backupTextShortcuts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setTitle("Thumb Keyboard backup");
				alertDialog.setMessage(getResources().getString(R.string.message_dialog_backup_text_shortcuts));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								new BackupTextShortcuts().execute();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
				alertDialog.show();
				return true;
			}
		});

		Preference restoreTextShortcuts = findPreference("restore_textshortcuts");
		restoreTextShortcuts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setTitle("Thumb Keyboard restore");
				alertDialog.setMessage(getResources().getString(R.string.message_dialog_restore_textshortcuts));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								new RestoreTextShortcuts().execute();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
				alertDialog.show();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Copies the whole content of src over dst; FileOutputStream truncates dst first. If src
	 * cannot be opened, the exception leaves before the try and nothing needs closing. If dst
	 * cannot be opened, the finally block still closes the input channel. Any IOException goes to
	 * the caller, which turns it into an error message.
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try {
	        outChannel = new FileOutputStream(dst).getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}

	private class BackupSettings extends AsyncTask<Void, Void, String> {
		/**
		 * Built when the task is constructed, which happens in a click handler on the UI thread,
		 * so the dialog belongs to this activity.
		 */
		private final ProgressDialog dialog = new ProgressDialog(mContext);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.backup_settings_dialog));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			
		    String state = Environment.getExternalStorageState();
		    // Without mounted external storage, nothing is read or written and the unmounted
		    // message is returned at once.
		    if (!Environment.MEDIA_MOUNTED.equals(state))
		        return getResources().getString(R.string.import_export_sdcard_unmounted);

	    	File prefFile = new File(getApplicationInfo().dataDir + PREF_FILENAME);
	    	File backupFile = new File(Environment.getExternalStorageDirectory() + "/ThumbKeyboard/", PREF_BACKUP_FILENAME);
			try {
				// mkdirs creates the ThumbKeyboard folder and any missing parents, and its false
				// result when the folder already exists is ignored. Likewise, createNewFile leaves
				// an existing backup in place for copyFile to overwrite.
				new File(Environment.getExternalStorageDirectory() + "/ThumbKeyboard/").mkdirs();
				backupFile.createNewFile();
				copyFile(prefFile, backupFile);
				return getResources().getString(R.string.backup_success_settings);
			} catch (IOException e) {
				// Every I/O failure ends up as this single message, including a settings file that
				// does not exist yet, since opening it throws FileNotFoundException.
				return getResources().getString(R.string.backup_error_settings);
			}
		}

		@Override
		protected void onPostExecute(final String msg) {
			// Dismissed only while still showing, since it may already have been closed.
			if (dialog.isShowing())
				dialog.dismiss();
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private class BackupTextShortcuts extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(mContext);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.backup_text_shortcuts_dialog));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			
		    String state = Environment.getExternalStorageState();
		    if (!Environment.MEDIA_MOUNTED.equals(state))
		        return getResources().getString(R.string.import_export_sdcard_unmounted);		    

	    	File dataFile = new File(getApplicationInfo().dataDir + DATA_FILENAME);
	    	// Unlike the settings backup, this task checks for a missing shortcuts file first and
	    	// reports it with the literal text "nothing to backup" instead of a resource string.
	    	if (dataFile.exists()) {
		    	File backupFile = new File(Environment.getExternalStorageDirectory() + "/ThumbKeyboard/", DATA_BACKUP_FILENAME);
				try {
					new File(Environment.getExternalStorageDirectory() + "/ThumbKeyboard/").mkdirs();
					backupFile.createNewFile();
					copyFile(dataFile, backupFile);
					return getResources().getString(R.string.backup_success_text_shortcuts);
				} catch (IOException e) {
					return getResources().getString(R.string.backup_error_text_shortcuts);
				}
			} else
				return "nothing to backup";
		}

		@Override
		protected void onPostExecute(final String msg) {
			if (dialog.isShowing())
				dialog.dismiss();
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private class RestoreTextShortcuts extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(mContext);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.restore_textshortcuts_dialog));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			
		    String state = Environment.getExternalStorageState();
		    if (!Environment.MEDIA_MOUNTED.equals(state))
		        return getResources().getString(R.string.import_export_sdcard_unmounted);

	    	File dataBackupFile = new File(Environment.getExternalStorageDirectory() + "/ThumbKeyboard/", DATA_BACKUP_FILENAME);
		    // A missing or unreadable backup is reported before the current data file is touched.
		    if (!dataBackupFile.exists()) { 
		    	return getResources().getString(R.string.restore_textshortcuts_file_not_found);
		    } else if (!dataBackupFile.canRead()) { 
		    	return getResources().getString(R.string.restore_textshortcuts_not_readable);
		    } else {
		    	File dataFile = new File(getApplicationInfo().dataDir + DATA_FILENAME);
				// The current file is kept aside until the copy has succeeded, and put back if it fails.
				File oldFile = new File(dataFile.getPath() + ".old");
				// Example: data.xml is renamed to data.xml.old. A successful copy then deletes
				// data.xml.old, while a failed one renames it back to data.xml. If no data file
				// existed, there is no .old file, so both the delete and the rename back do
				// nothing.
				if (dataFile.exists())
					dataFile.renameTo(oldFile);
				try {
					dataFile.createNewFile();
					copyFile(dataBackupFile, dataFile);
					oldFile.delete();
					shouldRestart = true;
					return getResources().getString(R.string.restore_textshortcuts_success);
				} catch (IOException e) {
					oldFile.renameTo(dataFile);
					return getResources().getString(R.string.restore_textshortcuts_error);
				}
		    }
		}

		@Override
		protected void onPostExecute(final String msg) {
			if (dialog.isShowing())
				dialog.dismiss();
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			// Success is recognised by comparing the returned text with the success string.
			// SharedPreferences keeps loaded values in memory, so ending the process makes the
			// restored file be read afresh on the next start.
			if (msg.equals(getResources().getString(R.string.restore_textshortcuts_success))) {
				android.os.Process.killProcess(android.os.Process.myPid());					
			}
		}
	}

	/**
	 * Mirrors RestoreTextShortcuts for the settings file, with the same steps: set the current
	 * file aside, copy, put it back on failure, and restart the process on success.
	 */
	private class RestoreSettings extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(mContext);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.restore_settings_dialog));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			
		    String state = Environment.getExternalStorageState();
		    if (!Environment.MEDIA_MOUNTED.equals(state))
		        return getResources().getString(R.string.import_export_sdcard_unmounted);

	    	File prefBackupFile = new File(Environment.getExternalStorageDirectory() + "/ThumbKeyboard/", PREF_BACKUP_FILENAME);
		    if (!prefBackupFile.exists()) { 
		    	return getResources().getString(R.string.restore_settings_file_not_found);
		    } else if (!prefBackupFile.canRead()) { 
		    	return getResources().getString(R.string.restore_settings_not_readable);
		    } else {
		    	File prefFile = new File(getApplicationInfo().dataDir + PREF_FILENAME);
				// The current file is kept aside until the copy has succeeded, and put back if it fails.
				File oldFile = new File(prefFile.getPath() + ".old");
				if (prefFile.exists())
					prefFile.renameTo(oldFile);
				try {
					prefFile.createNewFile();
					copyFile(prefBackupFile, prefFile);
					oldFile.delete();
					shouldRestart = true;
					return getResources().getString(R.string.restore_settings_success);
				} catch (IOException e) {
					oldFile.renameTo(prefFile);
					return getResources().getString(R.string.restore_settings_error);
				}
		    }
		}

		@Override
		protected void onPostExecute(final String msg) {
			if (dialog.isShowing())
				dialog.dismiss();
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			if (msg.equals(getResources().getString(R.string.restore_settings_success))) {
				android.os.Process.killProcess(android.os.Process.myPid());					
			}
		}
	}

}
