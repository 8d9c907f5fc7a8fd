/*
 * Consumer of one value whose accept may throw a checked Exception.
 */
package app.functional;

public interface ThrowingConsumer<T> {

    void accept(T arg) throws Exception;
}
