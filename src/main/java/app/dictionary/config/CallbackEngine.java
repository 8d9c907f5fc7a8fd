/*
 * Extends ContextListener so that a cancel runs an optional Runnable from the constructor instead
 * of the inherited onCancel, which calls onLoaded. With the one-argument constructor no Runnable
 * is set, so onCancel does nothing. Errors still take the inherited recovery path in handleError.
 */
package app.dictionary.config;

//------------------------------------------------------------------------------
public abstract class CallbackEngine extends ContextListener
{
	//------------------------------------------------------------------------------
	private Runnable callback;
	//------------------------------------------------------------------------------
	public CallbackEngine(String name)
	{
		super(name);
	}
	//------------------------------------------------------------------------------
	public CallbackEngine(String name, Runnable callback)
	{
		super(name);
		this.callback = callback;
	}
	//------------------------------------------------------------------------------
	@Override
	public void onCancel()
	{
		if (null != callback)
			callback.run();
	}
	//------------------------------------------------------------------------------
	@Override
	public void handleError(Throwable ex)
	{
		super.handleError(ex);
	}
}
//------------------------------------------------------------------------------
