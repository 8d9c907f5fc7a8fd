/*
 * Turns a date argument into a word-of-the-day article. load asks DatePickerLauncher for that
 * date's url; once the url arrives, it is stored as the article url, the date listener is told,
 * and ArticleFragment's normal load runs with it.
 */
package com.fenlerel.ixbeto.viewer;

import android.os.Bundle;

import java.util.Calendar;

import wotd.DateCallback;
import wotd.DatePickerLauncher;
import wotd.DateValue;

/**
 * The word-of-the-day article of one date.
 */
public class ArticleFragment2 extends ArticleFragment {

    /** Told the article a dated page picked. */
    public interface ItemSelectedListener {
        void onItemSelected(String key, ArticleFragment source);
    }

    /**
     * A plain field, so after the fragment is recreated it is null until setDateListener is called
     * again.
     */
    private ItemSelectedListener dateListener;
    private String pendingUrl;

    public static ArticleFragment2 newInstance(long date) {
        ArticleFragment2 fragment = new ArticleFragment2();
        Bundle args = new Bundle();
        args.putLong("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    /** The url of the date's article once it is known, else null. */
    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setDateListener(ItemSelectedListener listener) {
        dateListener = listener;
    }

    @Override
    protected void load() {
        Calendar date = Calendar.getInstance();
        // The date comes only from the argument that newInstance sets.
        date.setTimeInMillis(getArguments().getLong("date"));
        DatePickerLauncher.load(new DateCallback() {
            @Override
            public void onUrl(String found) {
                // url must be set before super.load, which returns early without a url; pendingUrl
                // exposes the same value to callers.
                url = found;
                pendingUrl = found;
                if (dateListener != null)
                    dateListener.onItemSelected(found, ArticleFragment2.this);
                ArticleFragment2.super.load();
            }

            @Override
            public void onValue(DateValue value) {
            }
        }, getActivity(), date);
    }
}
