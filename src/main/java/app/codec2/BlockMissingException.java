/*
 * Thrown when a data block that a read depends on cannot be made available.
 */
package app.codec2;

import app.errors.FormatException;

public class BlockMissingException extends FormatException {
}
