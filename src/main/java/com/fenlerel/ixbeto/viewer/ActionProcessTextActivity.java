/*
 * Reads the text that another app passes with the process-text action, forwards it trimmed as a
 * search to MainActivity, and closes at once without showing anything.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Text selected in another app ("process text") is looked up in the dictionary. */
public class ActionProcessTextActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (text != null) {
            // MainActivity.handleIntent reads the "query" extra for ACTION_SEARCH when no voice
            // results are present.
            Intent search = new Intent(Intent.ACTION_SEARCH, null, this, MainActivity.class);
            search.putExtra("query", text.toString().trim());
            search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(search);
        }
        // Also reached when no text came, so the activity never stays open.
        finish();
    }
}
