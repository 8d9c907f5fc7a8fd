/*
 * A single factory method that supplies the HttpConnection a search uses.
 */
package search;

import download.HttpConnection;

/**
 * Network settings of a pronunciation search: the connections it opens.
 */
public interface SearchOptions {
    HttpConnection createConnection();
}
