/*
 * Lets the user browse keyboard themes in a cover flow and pick one, downloading a theme's
 * background image first when that theme's flag in the default shared preferences is not set.
 * onCreate seeds the flags of the bundled themes, loads the parallel description and value arrays,
 * and selects the active theme. The selection listener refreshes the labels, while the click
 * listener either stores the choice or starts a DownloadFile task whose onPostExecute marks the
 * theme available and stores it. Both paths end in checkCustomBackgroundAndFinish, which reads
 * themeId, so that field must be set before either path gets there.
 */
package com.calrotor.keyboardplus.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

/**
 * Shows a cover flow of the different themes
 * 
 * Downloads themes (if not available) from the download server
 *
 */

public class Themepicker extends Activity
{
	/**
	 * Parallel arrays from resources: index i gives the display text and the preference key or
	 * value of the same theme, and the cover flow item id is used directly as that index.
	 */
	private CharSequence[] theme_descriptions, theme_values; 
	/**
	 * themeId is the last clicked index, read later by the finishing toasts; currentThemeId is the
	 * index of the active theme, fixed in onCreate and compared against in the selection listener.
	 */
	int themeId, currentThemeId;
	private TextView themeTextView, statusTextView, nrTextView, currentThemeTextView;
	ProgressDialog mProgressDialog;
	DownloadFile downloadFile;
	/**
	 * Shared between the click handler and the background task: downloadTheme names both the
	 * output file and the preference key to set, while downloadCorrect and downloadErrorMessage
	 * carry the outcome from doInBackground to onPostExecute.
	 */
	String downloadTheme, downloadErrorMessage;	
	boolean downloadCorrect;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.themepicker);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.keyboard_dark_background));
        // Must run before any availability lookup below so that bundled themes already read as
        // available on the first launch.
        defaultAvailableThemes();
        
        // These views are looked up by resource name in the app package at run time, except
        // currentThemeText, which uses the generated id.
        themeTextView = (TextView) findViewById(getResources().getIdentifier("themeText", "id", "com.calrotor.keyboardplus"));
        currentThemeTextView = (TextView) findViewById(R.id.currentThemeText);
        statusTextView = (TextView) findViewById(getResources().getIdentifier("statusText", "id", "com.calrotor.keyboardplus"));
        nrTextView = (TextView) findViewById(getResources().getIdentifier("nrText", "id", "com.calrotor.keyboardplus"));     
        CoverFlow coverFlow = (CoverFlow) findViewById(getResources().getIdentifier("coverflow", "id", "com.calrotor.keyboardplus"));
                
        theme_descriptions = getResources().getTextArray(R.array.Theme_entries);
    	theme_values = getResources().getTextArray(R.array.Theme_values);
    	
    	// The adapter has to be set before setSelection below can move to the current theme.
    	setupCoverFlow(coverFlow,false);
    	    	
    	// scroll to current theme
    	currentThemeId = getIdCurrentTheme();    	
    	// If mCurrentTheme is null or matches no value, getIdCurrentTheme yields 0, so the first
    	// theme is shown and labelled as selected.
    	coverFlow.setSelection(currentThemeId, true);
    	themeTextView.setText(theme_descriptions[currentThemeId]);
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());    	
    	// The availability key is the theme value itself; for example "ics" reads true once
    	// defaultAvailableThemes has run.
    	boolean available = prefs.getBoolean(KeyboardSwitcher.mCurrentTheme, false); 
		if(available)
			statusTextView.setText("Theme available");
		else
			statusTextView.setText("Click on theme to download");
			
    	// Positions are shown 1-based: index 2 displays "3/" followed by the entry count.
    	int nr = currentThemeId+1;
		nrTextView.setText(nr + "/" + theme_descriptions.length);
		currentThemeTextView.setText("currently selected");
		
    }
	
	/**
	 * Linear search of theme_values for the static current theme name, returning the first
	 * matching index, or 0 when the name is null or absent. It relies on theme_values being loaded
	 * first, as onCreate does.
	 */
	int getIdCurrentTheme()
	{
		int id = 0;
		if(KeyboardSwitcher.mCurrentTheme != null)
		{
			for(int i = 0; i < theme_values.length;i++)
				if(KeyboardSwitcher.mCurrentTheme.equals(theme_values[i]))
					return i;
		}
		
		return id;
	}

    /**
     * When reflect is true, the resource adapter is wrapped in a ReflectingImageAdapter; onCreate
     * always passes false. The spacing of -25 is passed straight to the cover flow.
     */
    private void setupCoverFlow(CoverFlow mCoverFlow,boolean reflect) 
    {
		BaseAdapter coverImageAdapter;
			
		if(reflect)
			coverImageAdapter = new ReflectingImageAdapter(new ResourceImageAdapter(this));
		else
			coverImageAdapter = new ResourceImageAdapter(this);	
		
        mCoverFlow.setAdapter(coverImageAdapter);
        
        setupListeners(mCoverFlow);  
        
        mCoverFlow.setSpacing(-25); 
        
    }
	
	private void setupListeners(CoverFlow mCoverFlow) 
	{
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            // The item id, not position, indexes theme_values, so the adapter's ids must match the
            // array positions.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {            	
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());   
            	SharedPreferences.Editor editor = prefs.edit();
				// Keys never written default to false, so any theme that was neither seeded nor
				// downloaded leads to the download prompt.
				boolean available = prefs.getBoolean((String) theme_values[(int) id], false); 
				// Stored before branching so that the final toast, after either a direct pick or a
				// finished download, names the clicked theme.
				themeId = (int) id;
				
        		if(available == false)
				{
					new AlertDialog.Builder(Themepicker.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Download Theme")
					.setMessage("Do you want to download this theme? (Please make sure that you have a working internet connection)")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Set before execute because the background task reads this field for
							// the local file name and onPostExecute uses it as the preference key.
							downloadTheme = (String) theme_values[(int) id];
					        mProgressDialog = new ProgressDialog(Themepicker.this);
					        mProgressDialog.setMessage("Downloading theme....");
					        mProgressDialog.setIndeterminate(false);
					        mProgressDialog.setMax(100);
					        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					        // Cancelling the dialog, allowed by setCancelable(true), calls
					        // cancel(true) on the task; that can interrupt Thread.sleep in the
					        // worker and also stops the copy loop through isCancelled.
					        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface arg0) 
								{
									Log.e("test", "mProgressDialog cancelled!");									
									Toast toast = Toast.makeText(getApplicationContext(), 
 											"download canceled",
 											Toast.LENGTH_LONG);
 									toast.show();
 									downloadFile.cancel(true);
 									mProgressDialog.dismiss();									
								}
							});
					        
					        mProgressDialog.setCancelable(true);
					        downloadFile = new DownloadFile();
					        // The remote name is the theme value plus "_bg.png", the same name the
					        // task writes locally.
					        downloadFile.execute("http://www.themes.example/downloads/"+ downloadTheme + "_bg.png");						
						}
					}).setNegativeButton("Cancel", null).show(); 
				 }
				 else  
			 	 {  
					// theme is available (already downloaded)
					editor.putString("theme", (String) theme_values[(int) id]);			    
					// commit writes synchronously, so the new theme is persisted before the
					// activity finishes.
					editor.commit();					
					checkCustomBackgroundAndFinish(); 
				 }            	     
            }
        });

        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
                // Selection only updates the labels; nothing is saved until an item is clicked.
                themeTextView.setText(theme_descriptions[(int) id]);
                
                int nr = (int) id+1;
                nrTextView.setText(nr + "/" + theme_descriptions.length);
                
                // check if theme is downloaded
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());    	
            	boolean available = prefs.getBoolean((String) theme_values[(int) id], false); 
            	if(available)
    				statusTextView.setText("Theme available");
    			else
    				statusTextView.setText("Click on theme to download");
            	
            	// The long id is compared with the int currentThemeId, so only the theme active
            	// when the activity opened gets the "currently selected" label.
            	if(id == currentThemeId)
            		currentThemeTextView.setText("currently selected");
            	else
            		currentThemeTextView.setText("");
			}        	
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});

    }
	
	/**
	 * When LatinIME.customBackground is set, asks whether to keep it: OK leaves preferences
	 * unchanged, Cancel writes custom_background=false, and both toast theme_descriptions[themeId]
	 * and finish. The dialog is not cancelable, so one of the two buttons must be pressed. Without
	 * a custom background the method toasts and finishes at once.
	 */
	private void checkCustomBackgroundAndFinish()
	{		
		if(LatinIME.customBackground)
		{			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	        alt_bld.setMessage("Click OK, if you want keep your current selected custom background")
	               .setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) 
	                   {                	 	   
	                	   Toast toast = Toast.makeText(getApplicationContext(), 
	           					String.valueOf(theme_descriptions[themeId])+" with custom background selected",
	           					Toast.LENGTH_LONG);
	           			toast.show();						
	           			finish();
	                   }
	               })
	               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) 
	                   {		                	   
	                	   SharedPreferences.Editor editor = prefs.edit();
	                	   editor.putBoolean("custom_background", false);			    
	                	   editor.commit();
	                	   
	                	   Toast toast = Toast.makeText(getApplicationContext(), 
	           					String.valueOf(theme_descriptions[themeId])+" selected",
	           					Toast.LENGTH_LONG);
	           			toast.show();
	           			finish();
	                   }
	               });
	        AlertDialog alert = alt_bld.create();
	        alert.setTitle("Keep custom background");
	        alert.show();	        
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), 
				theme_descriptions[themeId]+" selected",
				Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
	}   
    
	/**
	 * Seeds availability flags for the bundled themes. The "ics" flag doubles as the first-run
	 * marker: once it is true, none of these flags are written again.
	 */
	private void defaultAvailableThemes()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());    				
		SharedPreferences.Editor editor = prefs.edit();
		boolean firstTimeLaunch = prefs.getBoolean("ics", false);
		if(firstTimeLaunch == false)
		{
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
  
// class used to download background theme from the download server
	private class DownloadFile extends AsyncTask<String, String, String> 
	{ 	 
        /**
         * Runs on the UI thread before doInBackground, showing the dialog configured in the click
         * handler.
         */
        protected void onPreExecute() 
        { 
            mProgressDialog.show();    
        }
          
        @Override
        protected String doInBackground(String... sUrl) 
        {                          
            try 
            {
                     // Only the first URL argument is used.
                     URL url = new URL(sUrl[0]); 
                     URLConnection conexion = url.openConnection();
                     conexion.connect();
                          
                     // Total size reported by the connection, used as the denominator for the
                     // percentage progress.
                     int lenghtOfFile = conexion.getContentLength();
                     
                     // download the file
                     InputStream input = new BufferedInputStream(url.openStream());
                     
                     // create path if not exists
                     File path = new File("/data/data/com.calrotor.keyboardplus/files/");
                     path.mkdir();
                     
                     OutputStream output = new FileOutputStream("/data/data/com.calrotor.keyboardplus/files/"+downloadTheme +"_bg.png");
                     
                     // Copies in 1 KB chunks; the loop ends at end of stream, when read returns
                     // -1, or when the task is cancelled between chunks.
                     byte data[] = new byte[1024];    

                     long total = 0;
                     
                     // check if task was cancelled
                     while((!isCancelled())) 
                     { 
                     	 int count = input.read(data);
                     	 if(count == -1)
                     		 break;
                     	 
                         total += count;
                         Thread.sleep(1);
                         output.write(data, 0, count);                                                           
                         // The percentage is computed in long before the cast: after 51200 of
                         // 102400 bytes, 51200*100/102400 gives "50". It is sent as a string and
                         // parsed again in onProgressUpdate.
                         publishProgress(""+(int)((total*100)/lenghtOfFile));
                     }                                 
                     
                     output.flush();
                     output.close();
                     input.close();
                     
                     // A cancelled run leaves downloadCorrect false, so the theme is not marked
                     // available.
                     if(isCancelled() == true)
                    	 downloadCorrect = false;
                     else
                    	 downloadCorrect = true;                     
                    
            } 
            catch (Exception e) 
            { 
            	e.toString();
            	// Any failure lands here, including I/O errors and the interruption that
            	// cancel(true) can cause, and its message is later shown in the error dialog.
            	downloadCorrect = false;
            	downloadErrorMessage = e.toString();
            	
            } 
            // The return value is unused; the outcome travels through downloadCorrect instead.
            return null;    
        }
  
        @Override
        protected void onProgressUpdate(String... progress) 
        { 
            // setting progress percentage 
            mProgressDialog.setProgress(Integer.parseInt(progress[0])); 
        } 
        
        @Override
        protected void onPostExecute(String unused) 
        {           	
        	// Dismissed only if still showing, because the cancel listener may already have closed
        	// it.
        	if(mProgressDialog.isShowing())
            {
            	mProgressDialog.dismiss();         
            }
            
           	if(!isCancelled())
           	{
           	   // On success, the availability flag and the theme choice are saved in one commit,
           	   // and then the same finishing flow as picking an already available theme runs.
           	   if (downloadCorrect == true)
           	   {
           		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());    				
           		   SharedPreferences.Editor editor = prefs.edit();		
           		   // file downloaded set theme available to true
           		   editor.putBoolean(downloadTheme, true);
           		   editor.putString("theme", downloadTheme );
           		   editor.commit();
           		   
           		   checkCustomBackgroundAndFinish();
           	   }
           	   else
           	   {
           		   // On failure the activity stays open and the theme's flag is still false, so
           		   // clicking the theme again offers the download once more.
           		   AlertDialog.Builder alt_bld = new AlertDialog.Builder(Themepicker.this);           
           		   alt_bld.setMessage("Please try again (check your internet connection)\n\nError message: " +downloadErrorMessage)
           		   .setCancelable(false)
           		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
           			   public void onClick(DialogInterface dialog, int id) 
           			   {                	 	   
           				   dialog.dismiss();             	  
           			   }
           		   });

           		   AlertDialog alert = alt_bld.create();
           		   alert.setTitle("Error downloading theme");
           		   alert.show();
           	   }
           	} 

        } 
     } 
}
