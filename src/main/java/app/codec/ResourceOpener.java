/*
 * Opens a file by name as a Dimensions; any failure surfaces as a checked Exception.
 */
package app.codec;

public interface ResourceOpener {
    Dimensions open(String file) throws Exception;
}
