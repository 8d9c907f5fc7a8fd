package search;

/**
 * Local store of a pronunciation search: registered dictionaries, their audio files and indexes.
 */
public interface SearchPresenter {
}
