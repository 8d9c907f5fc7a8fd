/*
 * Starts the speech recognizer in the language of the active dictionary and has it deliver its
 * result straight to MainActivity as a search. The activity only launches the recognizer and
 * finishes once it returns, or at once if no recognizer can be found.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.device2.PendingIntentFlags;
import app.dictionary.config.SearchManager;

public class SpeechSearchActivity extends FragmentActivity{
	/**
	 * Builds the entire speech to text intent
	 * @param intent
	 * An original intent
	 * @param language2
	 * The language of the source word
	 * @return the recognition intent
	 */
	
	private Intent buildRecognitionIntent(final Intent intent, final String language2) {
		// Recognized text goes to MainActivity as ACTION_SEARCH through this one-shot
		// PendingIntent rather than back to onActivityResult.
		Intent returnIntent = new Intent(this, MainActivity.class);
		returnIntent.setAction(android.content.Intent.ACTION_SEARCH);
		int flags = PendingIntent.FLAG_ONE_SHOT;
		flags = PendingIntentFlags.withMutabilityFlag(flags, true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, returnIntent,
			    flags);
		Bundle bundle = new Bundle();
		// The copy keeps the passed intent's action and FLAG_ACTIVITY_NEW_TASK; the extras ask for
		// free-form speech and a single best result.
		final Intent recognitionIntent = new Intent(intent);
		recognitionIntent.putExtra(
				RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognitionIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				(String) null);
		recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
				language2);
		recognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		recognitionIntent.putExtra("calling_package", this.getPackageName());

		recognitionIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pendingIntent);
		// The bundle is empty, so no further extras are added to the result intent.
		recognitionIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, bundle);
		return recognitionIntent;
	}
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data){
		 super.onActivityResult(requestCode, resultCode, data);
		 // Finishes whatever the result code, since the result itself goes to MainActivity.
		 finish();
	 }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
		 // The language of the last opened dictionary is the recognition language, falling back
		 // to "en".
		 String language2 = SearchManager.getInstance(this).getActiveDictionary(this).getCode();
		 if (language2 == null)
			 language2 = "en";
		 
         Intent voiceSearch = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
         voiceSearch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         try{
        	 startActivityForResult(buildRecognitionIntent(voiceSearch, language2), 0);
        	 
         }catch(ActivityNotFoundException anf){
        	 
        	 // Without a recognizer installed, the activity closes without showing anything.
        	 Log.w("IXBETO", "Could not find voice search activity");
        	 finish();
         }
         
  }

	 
}
