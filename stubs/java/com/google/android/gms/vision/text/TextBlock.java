/*
 * Stand-in for Google Play services vision (play-services-vision), which Maven Central does not
 * serve; an OCR engine would outgrow all its callers. The text recognizer reads the text that is
 * attached to a picture (TextRecognizer.attachText) from every frame made of that picture.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** A block of lines, such as a paragraph. */
public class TextBlock implements Text {
    private final List<Line> lines;

    TextBlock(List<Line> lines) {
        this.lines = lines;
    }

    /** The lines' text, one line each. */
    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Line line : lines) {
            if (value.length() > 0) {
                value.append('\n');
            }
            value.append(line.getValue());
        }
        return value.toString();
    }

    /** The smallest box that holds every line. */
    @Override
    public Rect getBoundingBox() {
        Rect box = new Rect();
        for (Line line : lines) {
            box.union(line.getBoundingBox());
        }
        return box;
    }

    @Override
    public List<? extends Text> getComponents() {
        return new ArrayList<>(lines);
    }
}
