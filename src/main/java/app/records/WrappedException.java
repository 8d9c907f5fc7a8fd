package app.records;

import app.uri.UriException;

/**
 * Carries a checked UriException inside an unchecked exception, so rethrow can later throw the
 * original.
 */
class WrappedException extends RuntimeException
{
    protected UriException cause;
    
    public WrappedException(UriException cause)
    {
        this.cause = cause;
    }
    
    void rethrow() throws UriException
    {
        throw cause;
    }
}
