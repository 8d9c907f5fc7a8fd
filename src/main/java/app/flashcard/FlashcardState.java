/*
 * Records each card's answer in a three-valued Boolean array indexed by card position; the
 * presenter moves the current index through the package-private setIndex.
 */
package app.flashcard;

/** The answers of a flashcard run: each card known, unknown or not answered; the current card's side. */
public class FlashcardState {
    /**
     * null means not answered, TRUE known and FALSE unknown, so isKnown and isUnknown are both
     * false for a card with no answer.
     */
    private final Boolean[] known;
    private int index;
    private boolean revealed;

    public FlashcardState(int count) {
        known = new Boolean[count];
    }

    void setIndex(int index) {
        this.index = index;
        // Moving to another card always shows its front again.
        revealed = false;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    public void setKnown(boolean value) {
        known[index] = value;
    }

    public boolean isKnown() {
        return Boolean.TRUE.equals(known[index]);
    }

    public boolean isUnknown() {
        return Boolean.FALSE.equals(known[index]);
    }

    public int getTotalCount() {
        return known.length;
    }

    public int getKnownCount() {
        return count(Boolean.TRUE);
    }

    public int getUnknownCount() {
        return count(Boolean.FALSE);
    }

    private int count(Boolean value) {
        int n = 0;
        // Testing with value.equals(b) keeps null entries out of both counts.
        for (Boolean b : known)
            if (value.equals(b))
                n++;
        return n;
    }
}
