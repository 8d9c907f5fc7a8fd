/*
 * Shared base for OCR result processors: subclasses draw onto the overlay and pass recognized text
 * through splitWords and notifyWords, which filter it into word tokens and hand each one to the
 * listener in order.
 */
package com.fenlerel.ixbeto.ocr;

import android.text.TextUtils;

import com.fenlerel.ixbeto.ocr.ui.camera.GraphicOverlay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for processors that split recognized text into words and pass them to a listener.
 */
public abstract class OcrTextProcessor {
    GraphicOverlay<TextGraphic> overlay;
    private WordListener listener;

    public interface WordListener {
        void onWordDetected(String word);
    }

    OcrTextProcessor(GraphicOverlay<TextGraphic> ocrGraphicOverlay, WordListener wordListener) {
        overlay = ocrGraphicOverlay;
        listener = wordListener;
    }

    private boolean containsDigit(String s) {
        Pattern p = Pattern.compile("\\d");
        Matcher m = p.matcher(s);

        return m.find();
    }

    /**
     * Splits on non-word characters and underscores and keeps tokens of at least two characters
     * with no digit: "Hi, a_b2 x9y test" yields Hi and test. Null text gives an empty list.
     */
    ArrayList<String> splitWords(String text) {
        ArrayList<String> list = new ArrayList<>();

        if (text == null)
            return list;

        String[] words = text.split("[\\W_]");
        for (String word : words) {
            if (!TextUtils.isEmpty(word) && word.length() >= 2 && !containsDigit(word))
                list.add(word.trim());
        }

        return list;
    }

    /**
     * Forwards every word, repeats included; the listener does any removal of duplicates.
     */
    void notifyWords(ArrayList<String> list) {
        if (list == null)
            return;

        for (String word : list) {
            listener.onWordDetected(word);
        }
    }

    public void release() {
        overlay.clear();
    }

}
