/*
 * Stand-in for Google Play services vision (play-services-vision), which Maven Central does not
 * serve; an OCR engine would outgrow all its callers. The text recognizer reads the text that is
 * attached to a picture (TextRecognizer.attachText) from every frame made of that picture.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the text blocks of each frame: those attached to the frame's picture. Pictures are matched
 * by their bytes, so every frame made of the same picture, copied or not, shows the same text.
 */
public final class TextRecognizer extends Detector<TextBlock> {
    private static final Map<ByteBuffer, List<TextBlock>> attachedText = new HashMap<>();

    private TextRecognizer() {
    }

    /**
     * Attaches a block of text to a picture, as if printed in box (in picture pixels); the block's
     * lines are split at each newline and share the box's height equally.
     */
    public static void attachText(ByteBuffer picture, Rect box, String text) {
        String[] rows = text.split("\n");
        // Integer division rounds down: a box 100 high with three lines gives rows 33 high at top,
        // top+33 and top+66.
        int rowHeight = box.height() / rows.length;
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            int top = box.top + i * rowHeight;
            lines.add(new Line(rows[i], new Rect(box.left, top, box.right, top + rowHeight)));
        }
        synchronized (attachedText) {
            attachedText.computeIfAbsent(contentOf(picture), key -> new ArrayList<>()).add(new TextBlock(lines));
        }
    }

    /** The picture's bytes, from its start to its limit, in a buffer of their own. */
    private static ByteBuffer contentOf(ByteBuffer picture) {
        ByteBuffer source = picture.duplicate();
        source.position(0);
        ByteBuffer content = ByteBuffer.allocate(source.remaining());
        content.put(source);
        content.flip();
        return content;
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        ByteBuffer picture = frame.getImageData();
        if (picture != null) {
            ByteBuffer content = picture.duplicate();
            content.position(0);
            synchronized (attachedText) {
                List<TextBlock> found = attachedText.get(content);
                if (found != null) {
                    for (int i = 0; i < found.size(); i++) {
                        blocks.append(i, found.get(i));
                    }
                }
            }
        }
        return blocks;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
