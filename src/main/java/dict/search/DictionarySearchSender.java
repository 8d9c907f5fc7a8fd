/*
 * Sends search text within this process: the text goes into a fixed extra on an intent with a
 * fixed action, and LocalBroadcastManager delivers it only to receivers registered in this app.
 */
package dict.search;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DictionarySearchSender {

    public static void sendSearch(Context context, String searchText) {
        Intent searchIntent = new Intent("com.fenlerel.ixbeto.intent.action.OPEN_DICTIONARY");
        searchIntent.putExtra("com.fenlerel.ixbeto.preview.extra.SEARCH_TEXT", searchText);
        LocalBroadcastManager.getInstance(context).sendBroadcast(searchIntent);
    }

}
