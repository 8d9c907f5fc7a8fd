/*
 * Builds the article screen for one dictionary url. load enqueues a ContextListener with the
 * shared SearchManager; its callbacks either show the laid-out article and record the word in the
 * history, or show the not-found message. Links clicked in the article are resolved against the
 * fragment's own url: sound entries play through another enqueued request, and everything else
 * opens as a new article through MainActivity. onDestroyView nulls the view fields and unregisters
 * the request, so late callbacks find no views to touch.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.codec.ArticleLayout;
import app.dict.DictEntry;
import app.dict.ParsedUri;
import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;
import app.selection.AudioPlayer;
import app.selection.LoadCallback;
import app.ui.ErrorDialogs;
import com.fenlerel.ixbeto.viewer.views.ArticleView;

import java.io.InputStream;

import search.SearchException;

/**
 * The article of one dictionary url ("dict?request"), styled; a link opens the linked article
 * above it or plays its sound, and a word the dictionary lacks shows the not-found message.
 */
public class ArticleFragment extends BaseAdFragment {

    protected ArticleView articleView;
    protected TextView messageView;
    protected String url;
    /**
     * Set by onError and read later by onName and addToHistory, so that the message and the
     * history show the text that was searched rather than the name onName receives.
     */
    private String searchedText;
    /**
     * Kept so that onDestroyView can remove exactly this listener from the SearchManager.
     */
    private ContextListener request;

    public static ArticleFragment newInstance(String url) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /** The url the article is read from. */
    public String getUrl() {
        return url;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.article, container, false);
        articleView = layout.findViewById(R.id.article_view);
        messageView = layout.findViewById(R.id.article_message);
        articleView.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onLinkClicked(String link, String what, LoadCallback loadCallback) {
                // A relative link is resolved against this article's url, so the target stays in
                // the dictionary the article came from.
                ParsedUri target = ParsedUri.parseRelative(ParsedUri.parse(url), link);
                DictEntry entry = DictEntry.parse(target.getQuery());
                // Entry types 2 and 3 are the sound links; any other type, or a query that does
                // not parse, opens as an article. The load callback is told of success in both
                // cases.
                if (entry != null && (entry.getType() == 2 || entry.getType() == 3))
                    playSound(target.toString());
                else
                    openLink(target.toString());
                loadCallback.onSuccess();
            }

            @Override
            public void onLinkSelected(String link, String what) {
            }
        });
        // The argument is read only while url is unset, so a url already set on the instance, as
        // ArticleFragment2 does, survives the view being built again.
        if (getArguments() != null && url == null)
            url = getArguments().getString("url");
        // Runs on every view creation, so returning from the back stack queries the article again.
        load();
        return layout;
    }

    protected void openLink(String link) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).openArticle(link);
    }

    /**
     * A sound link (an embedded recording or a pronunciation from the audio server) plays as the
     * home card's audio button plays it; the article stays.
     */
    protected void playSound(String link) {
        SearchManager manager = SearchManager.getInstance(getActivity());
        // When audio is locked and the user is not premium, the purchase offer opens instead and
        // nothing plays.
        if (manager.isAudioLocked() && !IxbeToApp.isPremium(getActivity())) {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).showPurchaseOffer("Article_Audio");
            return;
        }
        manager.enqueue(new ContextListener(link) {
            @Override
            protected Context getListenerContext() {
                return getActivity();
            }

            @Override
            public void onResponse(String uri, int type, InputStream stream) {
                // playAudio returning false means the stream could not be played; this shows the
                // same error dialog as a missing recording.
                if (!AudioPlayer.playAudio(getActivity(), type, stream, null))
                    showAudioError();
            }

            @Override
            public void handleError(Throwable ex) {
                // error 8: the audio server has no recording of the word
                if (ex instanceof SearchException && ((SearchException) ex).getErrorCode() == 8)
                    showAudioError();
                else
                    super.handleError(ex);
            }
        });
    }

    protected void showAudioError() {
        // The callback may arrive after the fragment was removed; the isAdded check keeps
        // getString and the dialog from running without an activity.
        if (isAdded())
            ErrorDialogs.showErrorDialog(getActivity(), getString(R.string.audio_error), null);
    }

    protected void load() {
        // Without a url there is nothing to request; ArticleFragment2 calls this only after its
        // date's url is known.
        if (url == null)
            return;
        request = new ContextListener(url) {
            @Override
            protected Context getListenerContext() {
                return getActivity();
            }

            @Override
            public void onError(String text) {
                // The text is only stored here; nothing is shown until onName.
                searchedText = text;
            }

            @Override
            public void onInfo(String queryText, ArticleLayout node, String name) {
                showArticle(node);
                addToHistory(queryText);
            }

            @Override
            public void onName(String name) {
                // A text stored by an earlier onError takes precedence over the name passed here.
                showNotFound(searchedText != null ? searchedText : name);
            }
        };
        SearchManager.getInstance(getActivity()).enqueue(request);
    }

    protected void showArticle(ArticleLayout node) {
        // Guards against a response that arrives after onDestroyView nulled the views.
        if (articleView == null)
            return;
        messageView.setVisibility(View.GONE);
        articleView.setVisibility(View.VISIBLE);
        articleView.setDocument(node);
    }

    /** The word opened goes to the top of the recent words. */
    protected void addToHistory(String queryText) {
        if (getActivity() == null)
            return;
        // parseIndex returns -1 when the url carries no word index. In that case, or when the
        // dictionary has no word at the index, the query text is recorded instead.
        int index = SearchManager.parseIndex(url);
        String word = index != -1 ? SearchManager.getInstance(getActivity()).getWordAt(index) : queryText;
        // The history is loaded, changed and saved back in one step, so each opened word is
        // written at once.
        SearchHistory history = SearchHistory.load(getActivity());
        history.add(word != null ? word : queryText, url, searchedText);
        history.save(getActivity());
    }

    protected void showNotFound(String text) {
        if (messageView == null || !isAdded())
            return;
        articleView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.article_not_found, text));
    }

    @Override
    public void onDestroyView() {
        // Unregistering keeps a pending response from reaching this fragment once its views are
        // gone.
        if (request != null)
            SearchManager.getInstance(getActivity()).removeListener(request);
        articleView = null;
        messageView = null;
        super.onDestroyView();
    }
}
