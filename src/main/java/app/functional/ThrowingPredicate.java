/*
 * Test on one value that may throw a checked Exception.
 */
package app.functional;

public interface ThrowingPredicate<T> {

    boolean test(T value) throws Exception;
}
