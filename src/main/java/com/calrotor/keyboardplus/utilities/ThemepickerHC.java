/*
 * Shows the bundled keyboard themes in a cover flow and lets the user pick one, saving the choice
 * under the "theme" preference. Each theme value is also a boolean preference key that says
 * whether the theme is available locally. Clicking a theme that isn't available asks to download
 * its background image with the inner AsyncTask, which writes it to the app's files directory and
 * then marks the theme available and selected. The click handlers, the background task and the
 * finishing dialogs share state through instance fields (themeId, downloadTheme, downloadCorrect,
 * downloadErrorMessage). Every successful selection ends in checkCustomBackgroundAndFinish, which
 * closes the activity.
 */
package com.calrotor.keyboardplus.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrotor.keyboardplus.KeyboardSwitcher;
import com.calrotor.keyboardplus.LatinIME;
import com.calrotor.keyboardplus.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThemepickerHC extends Activity 
{	
	private TextView themeTextView;
	private TextView currentThemeTextView;
	private TextView statusTextView;
	private TextView nrTextView;
	/**
	 * Parallel arrays indexed by cover flow position; each value is both a preference key for
	 * availability and the file-name prefix of its downloaded background.
	 */
	private CharSequence[] theme_descriptions;
	private CharSequence[] theme_values;
	ProgressDialog mProgressDialog;
	/**
	 * Kept as a field so the progress dialog's cancel listener can cancel the running task.
	 */
	DownloadFile downloadFile;
	String downloadTheme;
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute; it carries the
	 * outcome because the task's String result is always null.
	 */
	boolean downloadCorrect;
	String downloadErrorMessage;
	/**
	 * Position of the last clicked theme, read by the toasts in checkCustomBackgroundAndFinish to
	 * name what was chosen.
	 */
	int themeId;
	/**
	 * Position of the theme that was active when the activity opened, used to show or clear the
	 * "currently selected" label.
	 */
	int currentThemeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.themepicker );
		
		// Runs first so the bundled themes are already marked available when the availability
		// lookups below run.
		defaultAvailableThemes();
		
		// Three of these views are resolved by name at runtime through getIdentifier, which
		// returns 0 when no id has that name.
		themeTextView = (TextView) findViewById(getResources().getIdentifier("themeText", "id", "com.calrotor.keyboardplus"));
        currentThemeTextView = (TextView) findViewById(R.id.currentThemeText);
        statusTextView = (TextView) findViewById(getResources().getIdentifier("statusText", "id", "com.calrotor.keyboardplus"));
        nrTextView = (TextView) findViewById(getResources().getIdentifier("nrText", "id", "com.calrotor.keyboardplus"));
        
        CoverFlow coverFlow = (CoverFlow)findViewById(getResources().getIdentifier("coverflow", "id", "com.calrotor.keyboardplus"));
        
        // Both arrays must be loaded before getIdCurrentTheme and the cover flow listeners index
        // them.
        theme_descriptions = getResources().getTextArray(R.array.Theme_entries_honeycomb);
		theme_values = getResources().getTextArray(R.array.Theme_values_honeycomb);
		
		setupCoverFlow(coverFlow, false);
        
		currentThemeId = getIdCurrentTheme();
		
        coverFlow.setSelection(currentThemeId, true);
        
        themeTextView.setText(theme_descriptions[currentThemeId]);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // The active theme's own name is the availability key; a missing key reads as false.
        boolean available = prefs.getBoolean(KeyboardSwitcher.mCurrentTheme, false);
        if (available) statusTextView.setText("Theme available");
        else statusTextView.setText("Click on theme to download");

        // Display is one-based, so index 2 in a 12-entry array shows "3/12".
        int nr = currentThemeId+1;
        nrTextView.setText(""+nr+"/"+ theme_descriptions.length);
        
        currentThemeTextView.setText("currently selected");
	}
	
	/**
	 * Linear search of theme_values for the active theme name; it returns 0 both when no theme is
	 * set and when the name isn't found, so the first entry is the fallback.
	 */
	int getIdCurrentTheme()
	{
		if (KeyboardSwitcher.mCurrentTheme!=null)
    	{
    		for (int i =0; i<theme_values.length; i++)
        	{
        		if (KeyboardSwitcher.mCurrentTheme.equals(theme_values[i]))
        		{
        			return i;   			
        		}
        	}
    		return 0;
    	}
		return 0;
	}
	
	/**
	 * The reflect flag only decides whether the image adapter is wrapped in
	 * ReflectingImageAdapter; onCreate passes false. The negative spacing makes covers overlap,
	 * with much more overlap on Honeycomb and later.
	 */
	private void setupCoverFlow(CoverFlow mCoverFlow, boolean reflect) 
	{
        BaseAdapter coverImageAdapter;
       
        if(reflect)
        {
            coverImageAdapter = new ReflectingImageAdapter(new ResourceImageAdapter(this));
        }
        else
        {
            coverImageAdapter = new ResourceImageAdapter(this);
        }
       
        mCoverFlow.setAdapter(coverImageAdapter);
       
        setupListeners(mCoverFlow);
       
 		// Build.VERSION.SDK is a String, so it is parsed before comparing with the version code.
 		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
 		{
 			mCoverFlow.setSpacing(-150);
 		}
 		else
 		{
 			mCoverFlow.setSpacing(-25);
 		}
    }
	
	private void setupListeners(CoverFlow mCoverFlow) 
	{
        // Already-available themes are applied at once; any other theme first goes through a
        // download confirmation dialog.
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
            {
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            	SharedPreferences.Editor editor = prefs.edit();
            	
            	// The adapter id is used as the index into theme_values, the same as in the
            	// selection listener.
            	boolean available = prefs.getBoolean((String)theme_values[(int) id], false);
            	
            	// Recorded before either branch so the later toasts name the clicked theme after a
            	// direct pick or a download.
            	themeId = (int) id;
            	
            	if (!available)
            	{
            		AlertDialog.Builder alt_bld = new AlertDialog.Builder(ThemepickerHC.this);
           
	            		alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
	            		alt_bld.setTitle("Download Theme");
	            	    alt_bld.setMessage("Do you want to download this theme? (Please make sure that you have a working internet connection)")
	            	    .setPositiveButton("OK",new DialogInterface.OnClickListener() 
	            	    { 
	            	        public void onClick(DialogInterface dialog, int which)
	            	        {
	            	            
	            	            // Captured only when OK is pressed; doInBackground uses it for the
	            	            // file name and onPostExecute uses it as the preference key.
	            	            downloadTheme = (String)theme_values[(int) id];
	                			//descargar tema
	                			
	                	        mProgressDialog = new ProgressDialog(ThemepickerHC.this);
	                	        mProgressDialog.setMessage("Downloading theme....");
	                	        mProgressDialog.setIndeterminate(false);
	                	        mProgressDialog.setMax(100);
	                	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                	        
	                	        //If cancel is pressed 
	                	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
	                	        {
	                				public void onCancel(DialogInterface arg0) 
	                				{
	                					Log.e("test", "mProgressDialog cancelled!");
	                					
	                					Toast toast = Toast.makeText(getApplicationContext(), "download canceled", Toast.LENGTH_LONG);
	                			  		toast.show(); 
	                			  		
	                					// cancel(true) also interrupts the worker; the read loop
	                					// checks isCancelled and onPostExecute skips its result
	                					// handling when cancelled.
	                					downloadFile.cancel(true);
	                					mProgressDialog.dismiss();
	                				}
	                	        });
	                	        mProgressDialog.setCancelable(true);
	                			
	                			// A fresh task is created for each download because an AsyncTask
	                			// instance can be executed only once.
	                			downloadFile = new DownloadFile();
	                			
	                			// The remote name is the theme value plus "_bg.png", the same
	                			// suffix doInBackground uses for the local file.
	                			downloadFile.execute("https://www.themes-download.example/downloads/"+downloadTheme+"_bg.png");
	            	         }
	            	     }).setNegativeButton("Cancel",null).show();
            	}
            	else
            	{
            		// Selecting an available theme needs no download: it is stored as the active
            		// theme and the activity moves straight to finishing.
            		editor.putString("theme", (String)theme_values[(int) id]);
            		editor.commit();
            		
            		checkCustomBackgroundAndFinish();
            	}
            }
        });
       
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
               	// Keeps the title, the counter, the availability status and the "currently
               	// selected" label in step with the centred cover.
               	themeTextView.setText(theme_descriptions[(int)id]);
               	int nr = (int)id +1;
               	nrTextView.setText(nr+"/"+ theme_descriptions.length);
               	
               	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            	boolean available = prefs.getBoolean((String)theme_values[(int) id], false);
	            	if (available)
	            	{
	            		statusTextView.setText("Theme available");
	            	}
	            	else
	            	{
	            		statusTextView.setText("Click on theme to download");
	            	}
	            	
	            	if (id == currentThemeId)
	            	{
	            		currentThemeTextView.setText("currently selected");
	            	}
	            	else
	            	{
	            		currentThemeTextView.setText("");
	            	}
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
    }
	
	/**
	 * When LatinIME.customBackground is set, a non-cancelable dialog asks whether to keep it: OK
	 * leaves the preference as it is, Cancel clears "custom_background", and both toast and
	 * finish. Otherwise it toasts and finishes at once.
	 */
	private void checkCustomBackgroundAndFinish()
	{
		if (LatinIME.customBackground)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		    alt_bld.setMessage("Click OK, if you want keep your current selected custom background")
		           .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() // Click
		            
		            {
		            	public void onClick(DialogInterface dialog, int id) 
		            	{
		                    Toast toast = Toast.makeText(getApplicationContext(), String.valueOf(theme_descriptions[themeId])+" with custom background selected", Toast.LENGTH_LONG);
		                    toast.show(); 
		                    finish();
		            	}
		            })
		            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		            
		            {
		                public void onClick(DialogInterface dialog, int id) 
		                {
		                    SharedPreferences.Editor editor = prefs.edit();
		                    editor.putBoolean("custom_background", false);
		                    editor.commit();
		                    
		                    Toast toast = Toast.makeText(getApplicationContext(), String.valueOf(theme_descriptions[themeId]) +" selected", Toast.LENGTH_LONG);
	                  		toast.show();
	                  		
		                    finish();
		                }
		            });
		    AlertDialog alert = alt_bld.create();
		    // Title for AlertDialog
		    alert.setTitle("Keep custom background");
		    alert.show();
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), theme_descriptions[themeId] +" selected", Toast.LENGTH_LONG);
      		toast.show();
			
      		finish();
		}
	}
	
	/**
	 * Takes the image URL as its parameter and reports progress as percentage strings; success or
	 * failure travels through the outer fields, not the result.
	 */
	private class DownloadFile extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Relies on the click handler assigning mProgressDialog before execute is called.
			mProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String unused)
		{
			// The cancel listener may already have dismissed the dialog, so it is dismissed only
			// if still showing.
			if (mProgressDialog.isShowing()) 
			{
				mProgressDialog.dismiss();
		    }
			
			if(!isCancelled())
			{
				// On success the theme is marked available under its value key and made active in
				// one commit, then it takes the same finishing path as a direct pick.
				if (downloadCorrect)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            	SharedPreferences.Editor editor = prefs.edit();
	            	
					editor.putBoolean(downloadTheme, true);
					editor.putString("theme", downloadTheme);
            		editor.commit();
            		
            		checkCustomBackgroundAndFinish();
				}
				else
				{
					// On failure the stored exception text is shown and the activity stays open,
					// so the user can click the theme again.
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(ThemepickerHC.this);
				    alt_bld.setMessage("Please try again (check your internet connection)"+"\n\n"+"Error message: "+downloadErrorMessage)
				           .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() // Click
				            
				            {
				                public void onClick(DialogInterface dialog, int id) 
				                {
				                	//Nothing;
				                }
				            });
				    AlertDialog alert = alt_bld.create();
				    // Title for AlertDialog
				    alert.setTitle("Error downloading theme");
				    alert.show();
					
				}
			}
			
		}
	
		@Override
		protected String doInBackground(String... url)
		{        
			   try {
			         URL u = new URL(url[0]);
			         // This connection only supplies the content length; the data itself is read
			         // through a separate stream from u.openStream().
			         URLConnection conexion = u.openConnection();
			         conexion.connect();
			         
			         //para calcular el tamaño total de la descarga
			         int lenghtOfFile = conexion.getContentLength();
		
			         InputStream input = new BufferedInputStream(u.openStream());
			         
			         //El directorio donde esta el archivo en el smartphone, se crea uno nuevo
			         
			         String internalPath;
					 
					 // The target directory is a fixed path; mkdir creates it if it is absent.
					 internalPath = "/data/data/com.calrotor.keyboardplus/files/";
					 File file = new File(internalPath);
					 file.mkdir();
					         
			         // For example, theme value "wp7" is saved as ".../files/wp7_bg.png".
			         String outputFile = internalPath+downloadTheme+"_bg.png";
					 
			         OutputStream output = new FileOutputStream(outputFile);
		
			         byte data[] = new byte[1024];
			         long total = 0;
			         int count;
		
			         // isCancelled is checked before each read, so a cancel stops the copy after
			         // the current chunk of at most 1024 bytes.
			         while ((!isCancelled()) && (count = input.read (data)) !=-1)
			         {
			             total += count;
			             Thread.sleep(1);
			             //publishing the progress....
			             
			             output.write(data, 0, count);   
			             // Progress is the percentage of the reported length: 51200 of 204800
			             // bytes gives 5120000/204800 = 25. Because total is a long, total*100 is
			             // computed without int overflow.
			             publishProgress (""+(int)((total*100)/lenghtOfFile));
			        }
			        
			        output.flush ();
			        output.close ();
			        input.close ();
			        
			        // A cancelled copy is reported as not downloaded, so onPostExecute won't mark
			        // the theme available.
			        if (isCancelled())
			        {
			        	//archivo no se descargó
			        	downloadCorrect = false;
			        	return null;
			        }
			        else
			        {
			        	downloadCorrect = true;
			        	return null;
			        }
			        
			        
		           }
		       catch (Exception e)
		           {
		        	   	e.toString();
		           	 	
		           	 	// Any exception, from the URL to the stream writes, counts as a failed
		           	 	// download, and its text is kept for the error dialog.
		           	 	downloadCorrect = false;
		           	 	
		           	 	downloadErrorMessage = e.toString(); 
		          }
		        return null;
			    }
		    protected void onProgressUpdate (String... progress)
		    {
		    	// Turns the percentage string from publishProgress back into the bar's 0–100
		    	// value.
		    	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		    }
		}
	
	/**
	 * Called on every onCreate but writes only once: the "ics" flag serves as the marker that the
	 * bundled themes were seeded. Marking them available means clicking them never triggers a
	 * download.
	 */
	private void defaultAvailableThemes() 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	final SharedPreferences.Editor editor = prefs.edit();
    	
    	boolean defaultThemesAdded = prefs.getBoolean("ics", false);
    	
    	if (defaultThemesAdded==false)
    	{
    		//add available themes
    		editor.putBoolean("ics", true);
    		editor.putBoolean("honeycomb", true);
    		editor.putBoolean("iPad", true);
    		editor.putBoolean("glass", true);
    		editor.putBoolean("gingerbread", true);
    		editor.putBoolean("nuancered", true);
    		editor.putBoolean("tkb", true);
    		editor.putBoolean("digitalred", true);
    		editor.putBoolean("galaxy_tab", true);
    		editor.putBoolean("black", true);
    		editor.putBoolean("wp7", true);
    		editor.putBoolean("gray", true);
    	
    		editor.commit();
    	}
		
	}
}
