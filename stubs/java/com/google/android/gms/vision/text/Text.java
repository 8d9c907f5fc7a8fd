/*
 * Stand-in for Google Play services vision (play-services-vision), which Maven Central does not
 * serve; an OCR engine would outgrow all its callers. The text recognizer reads the text that is
 * attached to a picture (TextRecognizer.attachText) from every frame made of that picture.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

/** Recognized text: its value, its box in frame pixels and the parts it is made of. */
public interface Text {
    String getValue();

    Rect getBoundingBox();

    List<? extends Text> getComponents();
}
