/*
 * Looks up words in lowercase word lists read from asset files, with one lazily created instance
 * each for the included and excluded lists. Loading records, for each letter a to z, the position
 * of the first word starting with it, and contains scans only from that position, so the file must
 * list words grouped by first letter.
 */
package app.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class WordList {
    static WordList includedInstance;
    static WordList excludedInstance;

    Context context;
    String fileName = "ExcludedRandomWords.txt";
    boolean loaded = false;

    static int ALPHABET_SIZE = 'z' - 'a' + 1;

    /**
     * Start position per letter, -1 for letters with no words; short values limit the list to
     * 32767 indexed words.
     */
    short[] firstIndex = new short[ALPHABET_SIZE];

    ArrayList<String> words = new ArrayList<String>();


    public WordList(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        load(context);
    }

    public static WordList getIncluded(Context context) {
        if (includedInstance == null)
            includedInstance = new WordList(context, "IncludedRandomWords.txt");
        return includedInstance;
    }

    public static WordList getExcluded(Context context) {
        if (excludedInstance == null)
            excludedInstance = new WordList(context, "ExcludedRandomWords.txt");
        return excludedInstance;
    }


    /**
     * Returns false for an empty list, an empty word or a word whose lowercased first character is
     * outside a to z; e.g. "Apple" gives index 0 and scans the words from firstIndex[0].
     */
    public boolean contains(String word) {
        if (words.size() > 0 && word.length() > 0) {
            int first = word.toLowerCase(Locale.UK).charAt(0) - 'a';
            if (first >= 0 && first < firstIndex.length) {
                //	Search the first/last index for the words starting with the first character.
                short firstWordIdx = firstIndex[first];
                if (firstWordIdx >= 0) {
                    // The scan ends at the start position of a later letter when one lies past
                    // this one, else at the list end.
                    short lastWordIdx = (short)words.size();
                    if (first < ALPHABET_SIZE - 2) {
                        //	Find a word starting with the next character in the alphabet.
                        for (int next = first + 1; next < ALPHABET_SIZE; ++next) {
                            if (firstIndex[next] > firstWordIdx) {
                                lastWordIdx = firstIndex[next];
                            }
                        }
                    }
                    for (int wordIdx = firstWordIdx; wordIdx < lastWordIdx; ++wordIdx) {
                        // The comparison lowercases the word as given, since stored words are lowercase,
                        // so mixed-case input matches too.
                        if (word.toLowerCase(Locale.UK).compareTo(words.get(wordIdx)) == 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Resets every start position to -1 before reading, then lowercases each line and appends the
     * non-empty ones. Any exception is swallowed, leaving loaded false; words read before it stay
     * in the list.
     */
    public void load(Context context) {
        String word;
        try {
            for (int idx = 0; idx < ALPHABET_SIZE; ++idx) {
                firstIndex[idx] = -1;
            }
            final InputStream is = context.getAssets().open(fileName);
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // skip the first line
                br.readLine();
                char sym = 0;
                while ((word = br.readLine()) != null) {
                    word = word.toLowerCase(Locale.UK);
                    if (word.length() > 0) {
                        char symbol = word.charAt(0);
                        // A new run of a letter records its start; if that letter appears again
                        // after another, the later run overwrites it.
                        if (symbol != sym) {
                            sym = symbol;
                            int idx = symbol - 'a';
                            firstIndex[idx] = (short)words.size();
                        }
                        words.add(word);
                    }
                }
                br.close();
                loaded = true;
            }
        } catch (Exception e) {
        }
    }
}
