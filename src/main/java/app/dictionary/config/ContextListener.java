/*
 * Turns the DownloadObserver callbacks into a smaller set of overridable hooks and decides how a
 * failed lookup recovers. Progress, item changes, found articles and cancellation go to
 * addSuggestionsFrom, onDataChanged, onNode and onLoaded, and the other callbacks do nothing.
 * Errors pass through handleError. Recoverable ones clear the search cache and show the cache
 * index screen. Other errors re-run the lookup of this listener's name once, then show the error
 * dialog. Subclasses supply the Context used for all of this.
 */
package app.dictionary.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlerel.ixbeto.viewer.MainActivity;
import app.codec2.ResourceException;
import app.errors.ParseException2;
import app.codec.ArticleLayout;
import app.ui.DictionaryTree;
import app.ui.ErrorDialogs;

import java.io.InputStream;

//------------------------------------------------------------------------------
public abstract class ContextListener implements DownloadObserver
{
	//------------------------------------------------------------------------------
	protected final String name;
    //------------------------------------------------------------------------------
	private int errorDepth = 1;
	protected ContextListener parent;
	//------------------------------------------------------------------------------
	public ContextListener(String name)
	{
		this.name = name;
	}
	//--------------------------------------------------------------------------
    protected abstract Context getListenerContext();
    //--------------------------------------------------------------------------
    public static void resetCache(Context context)
    {
		// The cache clear is tried even when context is null. Any exception from it is only
		// printed, so the state reset and the dialog step below still run.
		try
		{
	        SearchManager.clearCache(context);
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }

	    // The state resets need a context and are skipped on null. The dialog step still runs, and
	    // on null it only logs a warning, because null is not an Activity.
	    if (null != context)
	    {
	       	SearchManager.resetState(context);
	        DictionaryTree.reset(context);
    	}

    	showCacheIndexDialog(context);
    }
    //------------------------------------------------------------------------------
	public static boolean isRecoverableError(Throwable ex)
	{
	    // Recoverable means a ResourceException, a ParseException2, or a RuntimeException whose
	    // message is exactly "misplaced data" or "Unexpected". A plain checked Exception with the
	    // message "Unexpected", such as the one EngineBase.executeQuery throws for an unknown
	    // type, is not a RuntimeException and so is not recoverable here. A null ex fails every
	    // instanceof test and gives false.
	    boolean value = false;

	    value |= ex instanceof ResourceException;

	    value |= ex instanceof ParseException2;

	    if (ex instanceof RuntimeException)
        {

        	if ("misplaced data".equals(ex.getMessage()))
        		value |= true;
        	if ("Unexpected".equals(ex.getMessage()))
        		value |= true;

        }

	    return value;
	}
    //--------------------------------------------------------------------------
    private static void showCacheIndexDialog(Context context)
    {
        // Only an Activity context can start the main activity with the cache-index action. Any
        // other context, null included, only logs a warning.
        if (context instanceof Activity)
        {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("com.fenlerel.ixbeto.intent.action.CACHE_INDEX_DIALOG");
            context.startActivity(intent);
        }
        else
        {
            Log.w("Operation", "showCacheIndexDialog().getContext() was not an activity");
        }
    }
    //------------------------------------------------------------------------------
	public void handleError(Throwable ex)
	{
		// Recoverable errors reset the cache every time they occur and do not use up errorDepth.
		if (isRecoverableError(ex))
        {
            resetCache(getListenerContext());
        }
        else
	    {
	        // errorDepth starts at 1. The first unrecoverable error re-runs the lookup of this
	        // listener's name through the search manager's provider, and a later one prints the
	        // trace and shows the error dialog. The counter only drops when a context exists. With
	        // a null context each error only logs a warning, and the dialog is never reached.
	        if (errorDepth > 0)
	        {
	            if (null != getListenerContext())
	            {
	                --errorDepth;
	                SearchManager.getInstance(getListenerContext()).provider.lookup(name);
	            }
				else
				{
			        Log.w("Operation", "handleError().getContext() was null");
				}
	        }
	        else
	        {
	            ex.printStackTrace();
	            ErrorDialogs.showError(getListenerContext(), ex);
	        }
		}
	}
	//------------------------------------------------------------------------------
	@Override
	public void onItemsChanged()
	{
		// Item list changes from the engine reach subclasses as onDataChanged.
		onDataChanged();
	}
	//------------------------------------------------------------------------------
	@Override
	public void onResponse(String name, int size, InputStream input)
	{
	}
	//------------------------------------------------------------------------------
	@Override
	public void onProgress(int top)
	{
		// The progress value is passed on as the index from which suggestions are added.
		addSuggestionsFrom(top);
	}
	//------------------------------------------------------------------------------
	@Override
	public void onWaiting()
	{
	}
	//------------------------------------------------------------------------------
	@Override
	public void onName(String name)
	{
	}
	//------------------------------------------------------------------------------
	@Override
	public void onCancel()
	{
		// By default a cancel means the lookup is over and ends in onIndexLoaded. CallbackEngine
		// overrides this to run its Runnable instead.
		onLoaded();
	}
	//------------------------------------------------------------------------------
	@Override
	public void onFinish()
	{
	}
	//------------------------------------------------------------------------------
	@Override
	public void onRetry()
	{
	}
	//------------------------------------------------------------------------------
	@Override
	public void onError(String msg)
	{
	}
	//------------------------------------------------------------------------------
	@Override
	public void onInfo(String queryText, ArticleLayout node, String name)
	{
		// Found articles are passed on unchanged to the onNode hook.
		onNode(queryText, node, name);
	}
	//------------------------------------------------------------------------------
	@Override
	public void onBytes(long total, long downloaded)
	{
	}
	//------------------------------------------------------------------------------
	public String getName()
	{
		return name;
	}
	//------------------------------------------------------------------------------
	// The names the listeners override: the lookup ended, its items changed, the position
	// and the article it found.
	public void onLoaded()
	{
		onIndexLoaded();
	}
	//------------------------------------------------------------------------------
	public void onIndexLoaded()
	{
	}
	//------------------------------------------------------------------------------
	public void onDataChanged()
	{
	}
	//------------------------------------------------------------------------------
	public void onRefresh()
	{
	}
	//------------------------------------------------------------------------------
	public void addSuggestionsFrom(int index)
	{
	}
	//------------------------------------------------------------------------------
	public void onNode(String queryText, ArticleLayout node, String name)
	{
	}
	//------------------------------------------------------------------------------
	public void onException(Throwable ex)
	{
		// Exceptions reported to the listener take the same recovery path as handleError.
		handleError(ex);
	}
	//------------------------------------------------------------------------------
	public String getRequestedId()
	{
		// The requested id is the listener's name, the same string handleError looks up again on
		// retry.
		return getName();
	}
	//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
