/*
 * Signals that a block is still absent from the source after any fetch attempt.
 */
package app.records;

import app.uri.UriException;

public class MissingBlockException extends UriException
{
}
