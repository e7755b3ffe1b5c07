package com.calrotor.keyboardplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class InitTextToSpeech extends Activity implements TextToSpeech.OnInitListener {
	private int MY_DATA_CHECK_CODE = 0;

	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		      Intent checkTTSIntent = new Intent();
		      checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		      // Request code 0 is matched again in onActivityResult.
		      startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   if (requestCode == MY_DATA_CHECK_CODE) {
	      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	         // Data now installed so instantiate the Text To Speech Object
	         LatinIME.mTts = new TextToSpeech(getApplicationContext(), this);
	      } else {
	         // data not available so lets install it
	         Intent installTTSIntent = new Intent();
	         installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	         startActivity(installTTSIntent);
	      }
	      // Finishes in both branches; this activity only runs the data check.
	      finish();
	   }
	}

	@Override
	public void onInit(int initStatus) {
	    if (initStatus == TextToSpeech.SUCCESS) {
	        // US English is selected when the engine has it at language, country or variant
	        // level; otherwise the engine's default language stays.
	        if(LatinIME.mTts.isLanguageAvailable(Locale.US)>=TextToSpeech.LANG_AVAILABLE)
	        	LatinIME.mTts.setLanguage(Locale.US);
	    }
	    else if (initStatus == TextToSpeech.ERROR) {
	       Toast.makeText(this, "Problem initialilizing text to speech engine", Toast.LENGTH_LONG).show();
	    }		
	}

}
