package search;

/**
 * Receives the recording that a TextSearch fetched and plays it.
 */
public interface SearchRenderer {
}
