/*
 * Runs a non-cancelable two-pass operation over at most the first two dictionaries. On the first
 * resume it requests each dictionary URL with locate method 5, one at a time, adds up the reported
 * byte positions, and then shows a size figure with a retry button. Retry runs a second pass with
 * locate method 4 that shows combined progress, then shows the done button and makes the dialog
 * cancelable. In both passes a request's onCancel callback is what advances urlIndex to the next
 * URL, so the requests run strictly in sequence and share urls and urlIndex.
 */
package app.purchase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.dict.DictRequest;
import app.dictionary.config.SearchManager;

import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import com.fenlerel.ixbeto.viewer.R;

public class CacheDialog extends DialogFragment implements View.OnClickListener {
    private DialogInterface.OnDismissListener dismissListener;
    private ProgressBar progressBar;
    private TextView statusView;
    private Button cancelButton;
    private Button doneButton;
    private Button retryButton;

    private String[] urls;
    /**
     * Index into urls of the request in flight; each pass resets it to 0.
     */
    private int urlIndex;
    /**
     * Sum of byte positions from the first pass; it is scaled for the size message and reused as
     * the "of" total in the second pass.
     */
    private int totalBytes;
    private int firstProgress;
    private int secondProgress;
    private boolean started;

    public CacheDialog() {
        super();
    }

    private void startFirstDownload() {
        // buildUrls returns null with no dictionaries, in which case nothing is requested.
        urls = buildUrls((byte) 5);
        if (urls == null)
            return;
        urlIndex = 0;
        totalBytes = 0;
        SearchManager.getInstance(getActivity()).runRequest(new DownloadTask(urls[urlIndex]));
    }

    private void startSecondCache() {
        urls = buildUrls((byte) 4);
        urlIndex = 0;
        firstProgress = 0;
        // Starting secondProgress at 1 means, for example with a first-pass total of 1000, that
        // first progress 200 displays "Caching 201 of 1000".
        secondProgress = 1;
        SearchManager.getInstance(getActivity()).runRequest(new CacheProgressTask(urls[urlIndex]));
    }

    private String[] buildUrls(byte algorithm) {
        DictRequest req = new DictRequest();
        // Every URL carries the same query, built from the request's string form with type -1 and
        // the given locate method, appended after "?".
        req.setType((byte) -1);
        req.setLocateMethod(algorithm);
        String args = req.toString();
        DictionaryInfo[] dictsInfo = SearchManager.getInstance(getActivity()).getDictionaries();
        // Only the first two dictionaries get URLs.
        if (null != dictsInfo && dictsInfo.length > 0) {
            // The array has length 1 or 2, so callers stop after index 0 or 1.
            String[] urls = new String[Math.min(dictsInfo.length, 2)];
            urls[0] = dictsInfo[0].getKey() + "?" + args;
            if (dictsInfo.length > 1)
                urls[1] = dictsInfo[1].getKey() + "?" + args;
            return urls;
        }
        return null;
    }

    private void downloadNext() {
        // On the last URL the pass ends; otherwise the next request is issued.
        if (urlIndex == urls.length - 1) {
            // The byte sum is multiplied by 0.064 before formatting; for example 1000 gives 64.0.
            float size = (float)totalBytes * 0.064f;
            String formatStr = getString(R.string.S);
            String message = String.format(formatStr, size);
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            // The cancel button gets the R.string.p1 label at the end of the first pass, next to
            // the newly shown retry button.
            cancelButton.setText(getString(R.string.p1));
        } else {
            urlIndex ++;
            SearchManager.getInstance(getActivity()).runRequest(new DownloadTask(urls[urlIndex]));
        }
    }

    private void cacheNext() {
        if (urlIndex == urls.length - 1) {
            statusView.setText("Caching completed!");

            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            // Only now can the dialog be cancelled; onCreate made it non-cancelable for the whole
            // run.
            setCancelable(true);
        } else {
            urlIndex ++;
            SearchManager.getInstance(getActivity()).runRequest(new CacheProgressTask(urls[urlIndex]));
        }
    }

    public void setDismissListener(final DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.R0));
            alertDialog.show();
            // The alert is built on the activity, so it stays on screen after this dialog is
            // dismissed.
            dismiss();
        } else if (v == retryButton) {
            retryButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.cancel));
            progressBar.setVisibility(View.VISIBLE);
            startSecondCache();
        } else if (v == doneButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The window attributes and the no-title feature are set before the view is inflated
            // and returned, because requestFeature must come before content is added.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.K);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.v, null, false);
            progressBar = view.findViewById(R.id.A2);
            statusView = view.findViewById(R.id.J3);
            cancelButton = view.findViewById(R.id.u);
            retryButton = view.findViewById(R.id.I);
            doneButton = view.findViewById(R.id.w);
            cancelButton.setOnClickListener(this);
            retryButton.setOnClickListener(this);
            doneButton.setOnClickListener(this);
            return view;
        }
        // Without a dialog window there is nothing to show, so the fragment dismisses itself and
        // returns no view.
        dismiss();
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards every dismiss to the listener registered through setDismissListener, if any.
        if (null != dismissListener)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the first resume only, so coming back does not restart the first pass.
        if (!started) {
            started = true;
            startFirstDownload();
        }
    }

    private class DownloadTask extends app.dictionary.config.ContextListener {
        public DownloadTask(String key) {
            super(key);
        }

        @Override
        protected Context getListenerContext() {
            return CacheDialog.this.getContext();
        }

        @Override
        public void onBytes(long pos, long count) {
            super.onBytes(pos, count);
            // Adds the reported position rather than count, narrowed to int.
            totalBytes += (int)pos;
        }

        @Override
        public void onCancel() {
            // A finished or cancelled request moves on to the next URL, but only while the dialog
            // is still attached.
            super.onCancel();
            if (isAdded())
                downloadNext();
        }
    }

    private class CacheProgressTask extends app.dictionary.config.ContextListener {
        public CacheProgressTask(String key) {
            super(key);
        }

        @Override
        protected Context getListenerContext() {
            return CacheDialog.this.getContext();
        }

        @Override
        public void onProgress(int count) {
            super.onProgress(count);
            // Progress from the first URL and the second URL is stored separately, so the status
            // shows their sum.
            if (urlIndex == 0)
                firstProgress = count;
            else
                secondProgress = count;
            int currentCount = firstProgress + secondProgress;
            String countMessage = "Caching " + currentCount + " of " + totalBytes;
            statusView.setText(countMessage);
        }

        @Override
        public void onBytes(long pos, long count) {
            super.onBytes(pos, count);
        }

        @Override
        public void onCancel() {
            super.onCancel();
            if (isAdded())
                cacheNext();
        }
    }
}
