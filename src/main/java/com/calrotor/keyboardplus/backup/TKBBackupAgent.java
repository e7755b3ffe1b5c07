/*
 * Backup agent that registers one helper, so the platform backs up and restores the "data"
 * SharedPreferences file, except when the app runs as the com.calrotor.thumbkb_demo package.
 */
package com.calrotor.keyboardplus.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TKBBackupAgent extends BackupAgentHelper {
    // The name of the SharedPreferences file
    static final String DATA_PREFS_FILE = "data";
    static final String GENERAL_PREFS_FILE = "com.calrotor.thumbkb_demo_preferences";

    // A key to uniquely identify the set of backup data
    static final String DATA_PREFS_BACKUP_KEY = "data_prefs";
    static final String GENERAL_PREFS_BACKUP_KEY = "general_prefs";

	public void onCreate() {
		// Don't backup Thumb Keyboard Demo data
		if (!getPackageName().equals("com.calrotor.thumbkb_demo")) {
	        // Allocate a helper and add it to the backup agent
	        SharedPreferencesBackupHelper data_prefs_helper = new SharedPreferencesBackupHelper(getApplicationContext(), DATA_PREFS_FILE);
	        // The helper's data is stored under this key, so restored data reaches it only while
	        // the key stays the same.
	        addHelper(DATA_PREFS_BACKUP_KEY, data_prefs_helper);
		}
    }
}
