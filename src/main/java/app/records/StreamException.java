/*
 * A UriException subtype that carries an optional message and passes it to its parent.
 */
package app.records;

import app.uri.UriException;

public class StreamException extends UriException
{
    public StreamException()
    {
        super();
    }
    
    public StreamException(String msg)
    {
        super(msg);
    }
}
