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
        View view = dialog.getDialog().findViewById(R.id.J3).getRootView();
        TextView status = view.findViewById(R.id.J3);
        waitFor(() -> view.findViewById(R.id.I).getVisibility() == View.VISIBLE);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Downloaded"));

        view.findViewById(R.id.I).performClick();
        waitFor(() -> view.findViewById(R.id.w).getVisibility() == View.VISIBLE);
        assertEquals("Caching completed!", status.getText().toString());
        view.findViewById(R.id.w).performClick();
        current(main);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("CacheDialog"));
    }
}
