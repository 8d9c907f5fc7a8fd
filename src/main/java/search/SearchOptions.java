package search;

/**
 * Network settings of a pronunciation search: the connections it opens.
 */
public interface SearchOptions {
}
