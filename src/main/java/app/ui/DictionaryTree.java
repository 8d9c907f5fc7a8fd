/*
 * Keeps the bookmark tree in memory, loaded lazily from the bookmark preferences into a static
 * root and written back by saveTree, which also requests a backup. A second preferences store
 * holds one boolean per node URL marking the node enabled; a missing key means disabled.
 * applyToTree walks the tree bottom-up with one of four actions: reset re-enables unresolved
 * nodes, init sends a lookup for each enabled unresolved node, and the other two only query. A
 * lookup's NodeListener updates its node, clears its flag, saves the tree and runs the callback
 * set by setCallback.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.codec.ArticleLayout;
import app.codec2.BookmarkCollection;
import app.dict.DictRequest;
import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;

import com.fenlerel.ixbeto.registration.MSBackupAgent;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;
import com.fenlerel.ixbeto.viewer.SearchHistory;

import java.util.Set;

public class DictionaryTree {
    /**
     * Run after a lookup changes or fails a node; replaced by each setCallback call.
     */
    private static Runnable onChanged;
    private static BookmarkCollection rootNode;
    private static final int ACTION_RESET = 0;
    private static final int ACTION_INIT = 1;
    private static final int ACTION_BOOKMARK = 2;
    private static final int ACTION_ALL = 3;

    /**
     * Inserts "opus." after the URL prefix only for URLs isOpusUrl accepts, e.g. P.abc becomes
     * P.opus.abc for prefix P; String.replace rewrites every occurrence of "P." in the URL.
     */
    private static String resolveUrl(Context context, String url) {
        if (isOpusUrl(context, url)) {
            url = url.replace(IxbeToApp.getUrlPrefix(context) + ".",
                    IxbeToApp.getUrlPrefix(context) + ".opus.");
        }
        return url;
    }

    public static int countDictionaries(Context context) {
        BookmarkCollection root = getRoot(context);
        return countItems(root, context);
    }

    /**
     * Counts enabled nodes under parent, descending into enabled or resolved children; a child
     * that is neither is skipped together with its whole subtree.
     */
    public static int countItems(BookmarkCollection parent,
            Context context) {
        int result = 0;
        if (parent != null)
            for (int i = 0; i < parent.getChildCount(); i++) {
                BookmarkCollection child = parent.getChild(i);
                if (child != null && isEnabled(context, child)) {
                    result++;
                    result += countItems(child, context);
                } else if (child.isResolved()) {
                    result += countItems(child, context);
                }
            }
        return result;
    }

    public static boolean hasAnyEnabled(Context context) {
        BookmarkCollection root = getRoot(context);
        return hasEnabled(root, context);
    }

    public static boolean hasEnabled(BookmarkCollection parent,
            Context context) {
        boolean result = false;
        if (parent != null)
            for (int i = 0; !result && i < parent.getChildCount(); i++) {
                BookmarkCollection child = parent.getChild(i);
                if (child != null)
                    result = isEnabled(context, child) || hasEnabled(child, context);
            }
        return result;
    }

    private static boolean hasMultipleSources(Context context) {
        return SearchManager.getInstance(context).getDictionaries().length > 1;
    }

    /**
     * Only the bookmark and all actions produce a result; reset and init act on the node and
     * return false.
     */
    private static boolean applyAction(BookmarkCollection child, int action, Context context) {
        boolean result = false;
        switch (action) {
            case ACTION_RESET:
                // Resolved nodes are left as they are; every other node gets its flag written
                // true.
                if (!child.isResolved()) {
                    setEnabled(context, child, true);
                }
                break;
            case ACTION_INIT:
                // Disabled or resolved nodes are skipped; since a lookup that reports progress
                // clears the flag, such a node is not sent again on the next init.
                if (!isEnabled(context, child) || child.isResolved()) {
                    break;
                }
                String url = resolveUrl(context, child.getUrl());
                // The rewritten URL is stored on the node before the dictionary lookup, so the
                // tree keeps the opus form even when no dictionary URL is found.
                child.setUrl(url);
                url = SearchManager.findDictionaryUrl(url);
                String term = child.getOriginTitle();
                // With several dictionaries the search term drops the trailing " (...)" part of
                // the origin title, e.g. "house (English)" gives "house"; with one dictionary the
                // full title is used.
                if (hasMultipleSources(context)) {
                    int index = child.getOriginTitle().lastIndexOf(" (");
                    if (index != -1)
                        term = term.substring(0, index);
                }
                if (url != null) {
                    NodeListener listener = new NodeListener(context, child, url,
                            term);
                    SearchManager.getInstance(context).submitRequest(listener);
                }
                break;
            case ACTION_BOOKMARK:
                // True for a URL without "opus" that matches an opus dictionary's key.
                result = isOpusUrl(context, child.getUrl());
                break;
            case ACTION_ALL:
                result = child.getData() != null && child.isResolved();
                break;
        }
        return result;
    }

    /**
     * Enabling stores true under the node URL; disabling removes the key, which isEnabled reads as
     * false, so nodes sharing a URL share one flag.
     */
    private static void setEnabled(Context context, BookmarkCollection collection,
            boolean enable) {
        SharedPreferences.Editor editor = IxbeToApp.getDirtyBookmarkPreferences(context).edit();
        if (enable)
            editor.putBoolean(collection.getUrl(), enable);
        else
            editor.remove(collection.getUrl());
        editor.apply();
    }

    public static boolean isEnabled(Context context, BookmarkCollection collection) {
        SharedPreferences prefs = IxbeToApp.getDirtyBookmarkPreferences(context);
        return prefs.getBoolean(collection.getUrl(), false);
    }

    /**
     * Loads the tree on the first call only; an empty root title is replaced by the localized
     * bookmarks title.
     */
    public static BookmarkCollection getRoot(Context context) {
        if (rootNode != null)
            return rootNode;
        SharedPreferences prefs = IxbeToApp.getBookmarkPreferences(context);
        rootNode = loadTree(prefs);
        if (rootNode.getTitle().length() == 0) {
            rootNode.setTitle(context.getResources().getString(
                    R.string.bookmarks_title));
        }
        return rootNode;
    }

    public static BookmarkCollection loadTree(SharedPreferences prefs) {
        return loadNode(prefs, "");
    }

    public static boolean hasAnyDownloaded(Context context) {
        BookmarkCollection root = getRoot(context);
        return applyToTree(root, ACTION_ALL, context);
    }

    /**
     * Compares the URL up to its first '?' with the key of each dictionary whose URL contains
     * "opus", after removing "opus." from the key: "abc?x=1" matches key "opus.abc". Null URLs and
     * URLs already containing "opus" return false.
     */
    public static boolean isOpusUrl(Context context, String url) {
        if (url == null || url.contains("opus"))
            return false;
        DictionaryInfo[] list = SearchManager.getInstance(context).getDictionaries();
        String compare = url.split("[?]")[0];
        for (DictionaryInfo info : list) {
            if (!info.getUrl().contains("opus"))
                continue;
            String key = info.getKey().replace("opus.", "");
            if (key.equals(compare))
                return true;
        }
        return false;
    }

    /**
     * Reads one node stored under the key prefix root, e.g. "title" at the top, "0title" for its
     * first child and "0_1title" for that child's second child, then recurses for numChilds
     * children. An empty stored URL becomes null and a missing origin title falls back to the
     * title.
     */
    private static BookmarkCollection loadNode(SharedPreferences prefs, String root) {
        String title = prefs.getString(root + "title", "");
        String url = prefs.getString(root + "url", null);
        if (url != null && url.length() == 0)
            url = null;
        int size = prefs.getInt(root + "numChilds", 0);
        int pos = prefs.getInt(root + "order", 0);
        String originTitle = prefs.getString(root + "originTitle", "");
        if (TextUtils.isEmpty(originTitle))
            originTitle = title;
        BookmarkCollection current = new BookmarkCollection(originTitle, title, url, size);
        current.setOrder(pos);
        if (!root.isEmpty())
            root += "_";
        // A child missing under its own path is read under the path with underscores stripped,
        // e.g. "01" instead of "0_1", so entries stored in that form are still loaded; at the
        // root both paths are equal, so the second read is skipped.
        String simpleRoot = root.replace("_", "");
        for (int i = 0; i < size; i++) {
            BookmarkCollection child = loadNode(prefs, root + i);
            // A child counts as present only if it has a non-empty title.
            boolean found = !child.getTitle().isEmpty();
            if (found)
                current.addChild(child, -1);
            child = loadNode(prefs, simpleRoot + i);
            if (!found && !root.isEmpty() && !child.getTitle().isEmpty())
                current.addChild(child, -1);
        }
        return current;
    }

    /**
     * Stores the callback before running the init pass, so listeners for lookups sent in that pass
     * can run it.
     */
    public static void setCallback(Context context, Runnable callback) {
        onChanged = callback;
        BookmarkCollection root = getRoot(context);
        applyToTree(root, ACTION_INIT, context);
    }

    /**
     * Clears the search history, then re-enables every unresolved node; no lookups start until the
     * next init pass.
     */
    public static void reset(Context context) {
        SearchHistory history = SearchHistory.load(context);
        history.clear();
        BookmarkCollection root = getRoot(context);
        applyToTree(root, ACTION_RESET, context);
    }

    /**
     * Does nothing before the tree has been loaded, so an unloaded tree never overwrites the
     * stored bookmarks.
     */
    public static void saveTree(Context context) {
        if (rootNode != null) {
            saveTreeToPrefs(context, rootNode);
            MSBackupAgent.requestBackup(context);
        }
    }

    /**
     * Children are processed depth-first before their parent, and the results of every level are
     * OR-ed together.
     */
    public static boolean applyToTree(BookmarkCollection parent,
            int action, Context context) {
        if (parent == null)
            return false;
        boolean result = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            BookmarkCollection child = parent.getChild(i);
            if (child != null) {
                result |= applyToTree(child, action, context);
                result |= applyAction(child, action, context);
            }
        }
        return result;
    }

    /**
     * Rewrites both stores from the tree: the enabled-flag keys are read first, both editors are
     * cleared, and a URL keeps its flag only if a node in the tree still has it, so flags of
     * removed nodes are dropped. The flag store is applied asynchronously; the bookmark store is
     * committed and its success returned.
     */
    public static boolean saveTreeToPrefs(Context context, BookmarkCollection rootNode) {
        SharedPreferences prefs = IxbeToApp.getBookmarkPreferences(context);
        SharedPreferences editedPrefs = IxbeToApp.getDirtyBookmarkPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        SharedPreferences.Editor editedEditor = editedPrefs.edit();

        Set<String> editedPrefsMap = editedPrefs.getAll().keySet();

        editor.clear();
        editedEditor.clear();
        writeNode(editor, editedEditor, editedPrefsMap, rootNode, "");
        editedEditor.apply();
        return editor.commit();
    }

    /**
     * Writes node fields with the same key layout loadNode reads, always in the underscore form,
     * so a tree read through the stripped form is saved back under underscore paths.
     */
    private static void writeNode(SharedPreferences.Editor editor, SharedPreferences.Editor editedPrefsEditor,
            Set<String> editedPrefsMap, BookmarkCollection node, String root) {
        editor.putString(root + "title", node.getTitle());
        editor.putString(root + "url", node.getUrl());
        editor.putInt(root + "numChilds", node.getChildCount());
        editor.putInt(root + "order", node.getOrder());
        editor.putString(root + "originTitle", node.getOriginTitle());
        if (node.getUrl() != null && editedPrefsMap.contains(node.getUrl()))
            editedPrefsEditor.putBoolean(node.getUrl(), true);
        if (!root.isEmpty())
            root += "_";
        for (int i = 0; i < node.getChildCount(); i++) {
            BookmarkCollection child = node.getChild(i);
            writeNode(editor, editedPrefsEditor, editedPrefsMap, child, root + i);
        }
    }

    private static class NodeListener extends ContextListener {
        private final BookmarkCollection node;
        private final String word;
        private final Context context;

        public NodeListener(Context context, BookmarkCollection node, String url, String word) {
            super(buildUrl(url, word));
            this.context = context;
            this.node = node;
            this.word = word;
        }

        /**
         * Appends the serialized request, with locate method 2 and the word as text, to the
         * dictionary URL as its query.
         */
        private static String buildUrl(String url, String word) {
            DictRequest request = new DictRequest();
            request.setLocateMethod((byte) 2);
            request.setText(word);
            url += "?" + request.toString();
            return url;
        }

        @Override
        public void onProgress(int pos) {
            selectIndex(node, context, pos);
        }

        @Override
        public void onBytes(long len, long total) {
            super.onBytes(len, total);
        }

        @Override
        public void onName(String name) {
            super.onName(name);
            String search = "&txt=";
            int pos = name.lastIndexOf(search);
            // Matches when the text after the last "&txt=" equals the URL-encoded word, e.g. word
            // "ice cream" against "...&txt=ice%20cream"; the node is then marked resolved and the
            // tree saved.
            if (pos != -1 && Uri.encode(word).equals(name.substring(pos + search.length()))) {
                node.markResolved();
                saveTree(context);
                Toast.makeText(context, getListenerContext().getString(R.string.bookmark_word_gone, node.getTitle()),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onInfo(String title, ArticleLayout article, String message) {
            super.onInfo(title, article, message);
        }

        @Override
        public void handleError(Throwable t) {
            // The node stays enabled, so the next init pass sends its lookup again; the callback
            // still runs.
            super.handleError(t);
            if (onChanged != null)
                onChanged.run();
        }

        @Override
        protected Context getListenerContext() {
            return context;
        }

        /**
         * Replaces everything from the last "&idx=" with the new index, e.g. "d?a=1&idx=3" and pos
         * 7 give "d?a=1&idx=7", and sets the dictionary name for that index. With or without that
         * parameter the node is disabled, the tree saved and the callback run.
         */
        private static void selectIndex(BookmarkCollection filter, Context context, int pos) {
            String url = filter.getUrl();
            if (url != null) {
                int index = url.lastIndexOf("&idx=");
                if (index != -1) {
                    String newUrl = url.substring(0, index) + "&idx=" + pos;
                    filter.setUrl(newUrl);
                    filter.setDictionaryName(SearchManager.getInstance(context).getDictionaryName(pos));
                }
                setEnabled(context, filter, false);
                saveTree(context);
                if (onChanged != null)
                    onChanged.run();
            }
        }
    }
}
