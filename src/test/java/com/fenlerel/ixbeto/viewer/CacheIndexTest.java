/*
 * Opens the cache dialog by sending a new intent to MainActivity and waits until the dialog
 * reports the index as downloaded. It then starts caching and records each status text change,
 * checking that progress of the form "Caching … of …" appears before the final "Caching
 * completed!". Clicking the final button removes the dialog fragment.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.purchase.CacheDialog;

/** The cache dialog keeps the whole index of the served dictionary for offline use, with progress. */
@RunWith(RobolectricTestRunner.class)
public class CacheIndexTest extends ScreensBase {
    @Test
    public void downloadsTheWholeIndex() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.onNewIntent(new Intent("com.fenlerel.ixbeto.intent.action.CACHE_INDEX_DIALOG"));
        current(main);
        CacheDialog dialog = (CacheDialog) main.getSupportFragmentManager().findFragmentByTag("CacheDialog");
        // The status view's root view is used to reach the dialog's other controls.
        View view = dialog.getDialog().findViewById(R.id.J3).getRootView();
        TextView status = view.findViewById(R.id.J3);
        waitFor(() -> view.findViewById(R.id.I).getVisibility() == View.VISIBLE);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Downloaded"));

        java.util.List<String> shown = new java.util.ArrayList<>();
        // The watcher is attached only after the first wait, so it records only the caching run's
        // texts, not those of the initial check.
        status.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) {
                shown.add(s.toString());
            }
        });
        view.findViewById(R.id.I).performClick();
        waitFor(() -> view.findViewById(R.id.w).getVisibility() == View.VISIBLE);
        assertEquals("Caching completed!", status.getText().toString());
        // The first recorded change must be a progress text, which shows that caching reported
        // progress instead of jumping straight to completion.
        assertTrue(shown.toString(), shown.get(0).startsWith("Caching ") && shown.get(0).contains(" of "));
        view.findViewById(R.id.w).performClick();
        current(main);
        // After the close click, no fragment is found under the dialog's tag.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("CacheDialog"));
    }
}
