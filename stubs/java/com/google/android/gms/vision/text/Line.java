/*
 * Stand-in for Google Play services vision (play-services-vision), which Maven Central does not
 * serve; an OCR engine would outgrow all its callers. The text recognizer reads the text that is
 * attached to a picture (TextRecognizer.attachText) from every frame made of that picture.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

/** One line of a text block. It is not split into words: nothing reads them. */
public class Line implements Text {
    private final String value;
    private final Rect boundingBox;

    Line(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    @Override
    public List<? extends Text> getComponents() {
        return Collections.emptyList();
    }
}
