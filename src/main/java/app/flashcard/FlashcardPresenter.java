/*
 * Keeps a list of item indexes in card order and a cursor into it; subclasses only map an item
 * index to its keyword and its front word. next and previous move the cursor and pass the new
 * position to the shared FlashcardState, so the state is indexed by card position, not by item.
 */
package app.flashcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A run of flashcards over count items, in order or shuffled: the front shows the answer (the
 * word), the back the article of the keyword.
 */
public abstract class FlashcardPresenter {
    private final List<Integer> order = new ArrayList<>();
    private final FlashcardState state;
    private int position;

    protected FlashcardPresenter(int count, boolean shuffle) {
        // order starts as 0..count-1; count 3 gives [0, 1, 2], which a shuffle may turn into [2,
        // 0, 1], so position 0 then shows item 2.
        for (int i = 0; i < count; i++)
            order.add(i);
        if (shuffle)
            Collections.shuffle(order);
        state = new FlashcardState(count);
    }

    /** The article reference of item. */
    protected abstract String getKeyword(int item);

    /** The word shown on the front of item, or null to show the keyword. */
    protected abstract String getAnswer(int item);

    public String getKeyword() {
        return getKeyword(order.get(position));
    }

    public String getAnswer() {
        return getAnswer(order.get(position));
    }

    public FlashcardState getState() {
        return state;
    }

    /**
     * Callers check this before next; the last position is size-1, and with count 0 the result is
     * false and there is no card to show.
     */
    public boolean hasNext() {
        return position < order.size() - 1;
    }

    public boolean hasPrevious() {
        return position > 0;
    }

    public void next() {
        state.setIndex(++position);
    }

    public void previous() {
        state.setIndex(--position);
    }
}
