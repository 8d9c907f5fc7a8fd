package app.codec2;

import util.debug.DebugLog;

/**
 * Fuzzy comparison of display strings: characters are case-folded, optional bracketed annotations
 * can be ignored, and a limited number of character errors is tolerated.
 */
public class StringMatcher
{
    /**
     * Tries a plain tolerant match first; only when a opens with "(" or "[" (optionally after a
     * space) does it retry with the bracketed parts of a skipped.
     */
    public static boolean matchesPhrase(String a, String b)
    {
        WordCursor cur1 = new WordCursor(a, false);
        WordCursor cur2 = new WordCursor(b, false);
        
        // First try the plain match
        if (matchesWithErrors(cur1, cur2))
            return true;
        
        // If the first string contains a bracket, then also we check
        // if stripping the bracketed part helps, so that "foo (meh)"
        // also matches "foo".
        if (cur1.isAtBracket())
        {
            // rewind cur2
            cur1 = new WordCursor(a, true);
            // cur2 has already been consumed by the first attempt, so it must start over at
            // position 0 before the second try.
            cur2.reset();

            return (matchesWithErrors(cur1, cur2));
        }
        else
            return false;        
    }

    /**
     * Returns true if b is as good as identical to a. The two strings
     * are compared character by character, allowing a character to be
     * skipped in either of them or to differ. The number of errors is
     * max. one for every three characters of b.
     *
     * @param a first cursor to compare
     * @param b second cursor to compare
     *
     * @return true if the two "pretty much" look the same
     */
    static boolean matchesWithErrors(WordCursor a, WordCursor b)
    {
        // The budget grows with the length of b after folding, e.g. 10 characters allow 3 errors
        // and fewer than 3 allow none.
        int errorLimit = b.countWords() / 3;
        char aWord = a.nextChar();
        char bWord = b.nextChar();

        // Match the two strings with each other
        while (aWord != '\0')
        {
            if (aWord == bWord)
            {
                aWord = a.nextChar();
                bWord = b.nextChar();
                continue;
            }
            else // characters are not equal 
            {
                // Post-decrement: with a budget of 2, the third mismatch is the one that fails.
                if (errorLimit-- == 0)
                    return false;

                // Check if we were skipping at the end of b
                if (bWord == '\0')
                {
                    // b is exhausted, so each extra character of a costs one error and only a
                    // advances.
                    aWord = a.nextChar();
                    continue;
                }

                // Check if skipping one character makes for a match
                WordCursor squ = new WordCursor(a);
                char shortenedA = squ.nextChar();
                WordCursor squb = new WordCursor(b);
                char shortenedB = squb.nextChar();

                // If yes, then we concentrate on that match
                if (shortenedA == bWord)
                {
                    aWord = a.nextChar();
                    continue;
                }
                // Checked after the test on a, so when both one-character skips would match, the
                // skip in a wins.
                if (shortenedB == aWord)
                {
                    bWord = b.nextChar();
                    continue;
                }

                // But usually we just continue with both
                aWord = a.nextChar();
                bWord = b.nextChar();
            }
        }

        // Count remaining characters to include in error limit
        while (bWord != '\0')
        {
            // Each unread character of b costs one error; the budget may reach zero but not go
            // below it.
            bWord = b.nextChar();
            if ( --errorLimit < 0)
                return false;
        }
        
        DebugLog.check(errorLimit >= 0);
        return true;
    }

    /**
     * Matches a from index i against pattern w from index j, where "?" is one character and "*" is
     * any run, possibly empty. Requires j < w.length().
     */
    static boolean matchesWildcard(String a, int i, String w, int j)
    {
        DebugLog.check(w.length() > j);

        while (true)
        {
            if (w.length() > j)
            {
                // '?' matches any single character
                if (w.charAt(j) == '?')
                {
                    // "?" needs an actual character, so it fails at the end of a.
                    if (i == a.length())
                        return false;

                    i++;
                    j += 1;
                    continue;
                }
                // '*' matches any run of characters
                else if (w.charAt(j) == '*')
                {
                    j++;

                    // End of w -> match
                    if (w.length() == j)
                        return true;

                    // Tries every possible length for the run matched by "*", shortest first, by
                    // recursing on the rest of the pattern.
                    while (i < a.length())
                    {
                        if (matchesWildcard(a, i, w, j))
                            return true;

                        i++;
                    }

                    // Last chance: "*" takes all of a, and the rest of w must match an empty
                    // remainder.
                    return matchesWildcard(a, i, w, j);
                }
            }

            WordCursor cura = new WordCursor(a, i, false);
            WordCursor curw = new WordCursor(w, j, false);
            
            // Compares one folded character of each side. A leading bracketed part of a may be
            // skipped when it stops the match.
            if (cura.nextChar() != curw.nextChar())
            {
                if (cura.isAtBracket())
                {
                    cura = new WordCursor(a, i, true);
                    if (cura.nextChar() != new WordCursor(w, j, false).nextChar())
                        return false;

                    i = cura.getPosition();
                }
                else 
                    return false;
            }
            else
            {
                // The position taken from the cursor already accounts for anything skipped inside
                // nextChar.
                i = cura.getPosition();
            }

            // End of w, success
            if (j == w.length())
                break;

            // Only one pattern character is consumed per step, while a may have moved further past
            // a skipped bracket.
            j += 1;
        }

        return true;
    }

    public static boolean wildcardMatches(String s1, String s2)
    {
        return matchesWildcard(s1, 0, s2, 0);
    }

    /**
     * Word-prefix match; when key has no leading bracket but word does, a second try ignores the
     * bracketed parts of word.
     */
    public static boolean matchesReversed(String word, String key)
    {
        WordCursor keyCur = new WordCursor (key, false);
        WordCursor wordCur = new WordCursor(word, false);
        
        if (matchesWordPrefix(wordCur, keyCur))
            return true;
        else if (!keyCur.isAtBracket() && wordCur.isAtBracket())
        {
            // rewind keyCur
            wordCur = new WordCursor(word, true);
            keyCur.reset();
            return matchesWordPrefix(wordCur, keyCur);
        }
        else
            return false;
    }

    public static boolean matchesFuzzy(String word, String key,
                                       Section listFragment,
                                       String encoding)
    {

        // Without a comparator and an encoding, fall back to plain
        // matching.
        if (listFragment == null || encoding == null)
            return matchesReversed(word, key);

        boolean result = false;

        try
        {
            // Splits on runs of space, "-", ",", "." and no-break space. The "|" characters sit
            // inside the character class, so "|" also counts as a separator.
            String [] words = word.split("[ |\\-|,|\\.|\u00A0]++");

            byte [][] byteWords = new byte[words.length][];
            for (int i = 0; i < words.length; i++)
            {
                byteWords[i] = words[i].getBytes(encoding);
            }

            byte [] byteKey = key.getBytes(encoding);

            boolean found = false;

            // First pass: the whole key matched against each single word.
            for (int i = 0; i < byteWords.length; i++)
            {
                boolean f = listFragment.matchesBytes(byteWords[i], byteKey);

                if (f)
                {
                    found = true;
                }
            }

            // Only if first test failed
            if (!found && byteWords.length > 1)
            {
                // Second pass: the key is also split, and every key part must match some word of
                // the input, in any order.
                String [] keys = key.split("[ |\\-|,|\\.|\u00A0]++");

                // Only if key had more than one word
                if (keys.length > 1)
                {
                    byte[][] byteKeys;

                    byteKeys = new byte[keys.length][];
                    for (int i = 0; i < keys.length; i++)
                    {
                        byteKeys[i] = keys[i].getBytes(encoding);
                    }

                    // Every word of the key has to match some word
                    for (int i = 0; i < byteKeys.length; i++)
                    {
                        found = false;
                        byte[] mb = byteKeys[i];
                        for (int j = 0; j < byteWords.length; j++)
                        {
                            if (listFragment.matchesBytes(byteWords[j], mb))
                            {
                                found = true;
                                break;
                            }
                        }

                        // One key part without a match ends the search and leaves found false.
                        if (!found)
                            break;
                    }
                }
            }

            result = found;
        }
        catch (Exception e)
        {
            // any failure counts as no match
        }

        return result;
     }

    /**
     * Tests if the key matches the word, either from its start or from
     * the start of any later word in it.
     *
     * @return if word matches key
     */
    static boolean matchesWordPrefix(WordCursor word, WordCursor key)
    {
        // Returns true when key is a prefix of word or of any later word. Words are split by the
        // separators listed below. An empty key always matches.
        char wordChr = word.nextChar();
        char keyChr = key.nextChar();

        if (keyChr == '\0')
            return true;

        char [] wordSeparators = { ' ', '-', ',', '.', '\u00A0' };
        
        boolean skipping = false;
        while (wordChr != '\0')
        {
            // After a mismatch, the rest of the current word is skipped up to and including the
            // next separator, and the key starts over there.
            if (skipping)
            {
                for (int i = 0; i < wordSeparators.length; i++)
                    if (wordSeparators[i] == wordChr)
                    {
                        skipping = false;
                        break;
                    }
                
                wordChr = word.nextChar();
                continue;
            }
            if (wordChr == keyChr)
            {
                wordChr = word.nextChar();
                keyChr = key.nextChar();
            }
            else
            {
                // The key ran out before the mismatch, which means the key is a prefix and so it
                // matches.
                if (keyChr == '\0')
                    return true;

                // Restart the key at the next word
                skipping = true;
                for (int i = 0; i < wordSeparators.length; i++)
                    if (wordSeparators[i] == wordChr)
                        skipping = false;
                wordChr = word.nextChar();
                key.reset();
                keyChr = key.nextChar();
            }
        }

        return (keyChr == '\0');
    }

    // Returns the position after a part enclosed in o and c that starts
    // at p (optionally after a space), or p if there is none.
    static int skipBracketed(String a, int p, char o, char c)
    {
        // Only a leading bracketed part is skipped. An unclosed one runs to the end of a, and
        // nesting is not tracked.
        DebugLog.check(c != '\0');

        if (p == a.length())
            return p;

        // By precedence this reads (space followed by o) or (o at p).
        if (a.length() > p + 1 && a.charAt(p) == ' ' &&
            a.charAt(p + 1) == o || a.charAt(p) == o)
        {
            p++;
            while (p < a.length())
            {
                if (a.charAt(p++) == c)
                    return p;
            }
            return p;
        }
        return p;
    }
    
    
    /**
     * Walks a string one character at a time, lower-casing ASCII and Latin-1 letters. It either
     * records that a bracket is ahead or skips the bracketed parts.
     */
    static class WordCursor
    {
        int position;
        String text;
        boolean skipBrackets = false;
        boolean atBracket = false;
        
        public WordCursor(String text, boolean skipBrackets)
        {
            this.text = text;
            this.skipBrackets = skipBrackets;
            atBracket = false;
            position = 0;
        }
        
        public WordCursor(String text, int position, boolean skipBrackets)
        {
            this.text = text;
            this.position = position;
            this.skipBrackets = skipBrackets;
            atBracket = false;
        }
        
        /**
         * Copies the full state so the copy can look ahead without moving the original.
         */
        public WordCursor(WordCursor anotherCursor)
        {
            this.text = anotherCursor.text;
            this.position = anotherCursor.position;
            this.atBracket = anotherCursor.atBracket;
            this.skipBrackets = anotherCursor.skipBrackets;
        }

        public boolean isAtBracket()
        {
            return atBracket;
        }

        char nextChar()
        {
            if (position == text.length())
                return '\0';
            
            int startPos = skipAnnotations(text, position);
            position = startPos;
            if (startPos == text.length())
                return '\0';

            int ch = text.charAt(startPos);            
            position = startPos + 1;
            
            // ASCII A-Z and Latin-1 capitals are lowered, e.g. 'A'->'a' and 192->224. The range
            // 216-221 leaves out 215, the multiplication sign.
            if (ch >= 'A' && ch <= 'Z')
                ch += 'a' - 'A';
            else if (ch >= 192 && ch <= 214)
                ch += 224 - 192;
            else if (ch >= 216 && ch <= 221)
                ch += 248 - 216;

            return (char) ch;
        }

        /**
         * Counts the characters that nextChar would return, not words. For example "ab (c)" gives
         * 6 without skipping and 2 with skipping.
         */
        int countWords()
        {
            int n = 0;
            int c = skipAnnotations(text, 0);

            while (c < text.length())
            {
                n++;
                c = skipAnnotations(text, ++c);
            }

            return n;
        }
        
        int getPosition()
        {
            return position;
        }

        void reset()
        {
            position = 0;
            atBracket = false;
        }
        
        // Without skipping, only notes whether a bracket starts at p;
        // with skipping, moves past bracketed parts.
        int skipAnnotations(String a, int p)
        {
            if (!skipBrackets)
            {
                // atBracket is sticky. Once set it stays true until reset, so later characters
                // cannot clear it.
                if (!atBracket)
                {
                    if (a.length() <= p)
                        return p;

                    if (a.length() > p && a.charAt(p) == ' ' &&
                        a.length() > p + 1)
                    {
                        atBracket = a.charAt(p + 1) == '(' || a.charAt(p + 1) == '[';
                    }
                    else
                    {
                        atBracket = (a.charAt(p) == '(' || a.charAt(p) == '[');
                    }                    
                }
                
                return p;
            }
            
            while (true)
            {
                // Repeats until nothing more is removed, so runs such as "(x)[y] (z)" are all
                // skipped.
                int q = skipBracketed(a, skipBracketed(a, p, '(', ')'), '[', ']');
                if (p == q)
                    return q;
                p = q;
            }
        }
    }

}
