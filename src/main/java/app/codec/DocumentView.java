/*
 * Turns an ArticleLayout into one SpannableStringBuilder and a StaticLayout. layout(width)
 * rebuilds both, along with the link list, whenever none exists yet or the width has changed, and
 * setDocument drops the old one. Every other method calls layout() first or relies on it having
 * run, then works in character offsets of that text: drawing, scroll clamping, hit testing, word
 * lookups and caret moves. caret and anchor are the two ends of the selection; setCursor is the
 * one place that moves them, and it keeps the caret's line on screen.
 */
package app.codec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.promo.ExtractState;

/**
 * Lays out and draws an ArticleLayout: block nodes as paragraphs, the text of each node in the
 * TextStyle it collects (timestamp = RGB colour, styleBits 2 = bold and 4 = italic, flagsB 1 =
 * underline, lineWidth = heading level 0-5 with 2 as normal size, channel 2 = centred), links
 * (type 7, href in attribute 1) as spans found by offset, and images (type 13, name in attribute 4)
 * that a subclass opens and draws. The text is laid out when it is first needed, so styles changed
 * after setDocument still show. The view scrolls itself and keeps a caret and a selection, as
 * character offsets into the laid-out text, that the key handlers move.
 */
public class DocumentView extends View {
    /**
     * Text size multipliers indexed by heading level. Level 2 is 1f, so normal text keeps the
     * paint size, while level 5 is 1.75 times it.
     */
    static final float[] LEVEL_SCALES = {0.7f, 0.85f, 1f, 1.2f, 1.45f, 1.75f};

    /** A link, or a word when link is null: a run of the laid-out text. */
    public static class DocumentSpan {
        /**
         * start and length are offsets into the laid-out text; a word span from findSpanAt has no
         * link.
         */
        public final int start;
        public final int length;
        public final String link;

        DocumentSpan(int start, int length, String link) {
            this.start = start;
            this.length = length;
            this.link = link;
        }
    }

    /** Reads the text onward from a word start. */
    public class WordReader {
        /**
         * A word start already found by extractAt; readWords reads onward from it on each call.
         */
        final int offset;

        WordReader(int offset) {
            this.offset = offset;
        }

        public String readWords(int count) {
            return getWords(offset, count);
        }
    }

    final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final Paint highlight = new Paint();
    final Path selectionPath = new Path();
    /**
     * Filled only while layout(width) rebuilds the text; nested anchors add the inner one first.
     */
    final List<DocumentSpan> links = new ArrayList<>();
    ArticleLayout document;
    SpannableStringBuilder text;
    Layout layout;
    int layoutWidth;
    /**
     * anchor stays fixed while an extended selection grows and caret is the moving end; both are
     * offsets from 0 to the text length.
     */
    int anchor;
    int caret;

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The theme's primary text colour, or black when the theme has none.
        TypedArray colors = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        paint.setColor(colors.getColor(0, Color.BLACK));
        colors.recycle();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
        // Alpha 0x66 leaves the text under the selection visible.
        highlight.setColor(0x6633B5E5);
    }

    public void setDocument(ArticleLayout document) {
        this.document = document;
        // Clearing layout makes the next layout() call rebuild the text and links from the new
        // tree.
        layout = null;
        anchor = caret = 0;
        // super.scrollTo skips this class's clamping, which would call layout() and build the text
        // now instead of when it is first needed.
        super.scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    /** Opens the image of an img node; null leaves it out. */
    protected Dimensions openImage(String name) {
        // Returning null makes append leave the image out, so no image shows unless a subclass
        // overrides this.
        return null;
    }

    protected void drawImage(Canvas canvas, Paint paint, int x, int y, Dimensions image) {
    }

    Layout layout() {
        // Before the view has been sized, the screen width is used, so offsets can be computed
        // early.
        return layout(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels);
    }

    Layout layout(int width) {
        if (layout == null || width != layoutWidth) {
            text = new SpannableStringBuilder();
            links.clear();
            if (document != null)
                append(document);
            // Padding is subtracted and at least 1 pixel is kept, so padding wider than the view
            // never gives StaticLayout a zero or negative width.
            int textWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
            layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0, false);
            layoutWidth = width;
        }
        return layout;
    }

    void append(ArticleLayout node) {
        int type = node.getType();
        // Type 11 is skipped along with all its children; type 10 (br) only adds a line break.
        if (type == 11)
            return;
        if (type == 10) {
            text.append('\n');
            return;
        }
        boolean block = node.update();
        // A block node starts and ends on its own line.
        if (block)
            endParagraph();
        int start = text.length();
        if (node.getText() != null)
            text.append(new String(node.getText()));
        if (type == 13) {
            Dimensions image = openImage(node.getAttribute(4));
            if (image != null) {
                // U+FFFC is the object replacement character; the ImageSpan over it decides its
                // size and drawing.
                text.append('\uFFFC');
                text.setSpan(new ImageSpan(image), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Only the node's own text and image character are styled here; each child styles its own
        // range as it is appended below.
        if (text.length() > start)
            applyStyle(node, start, text.length());
        for (ArticleLayout child = node.getFirstChild(); child != null; child = child.getNextSibling())
            append(child);
        // Checked after the children, so the link covers all the text inside the anchor: an anchor
        // whose text child "here" starts at offset 10 gives start 10, length 4.
        if (type == ArticleLayout.TOKEN_ANCHOR && node.getAttribute(1) != null && text.length() > start)
            links.add(new DocumentSpan(start, text.length() - start, node.getAttribute(1)));
        if (block)
            endParagraph();
    }

    void endParagraph() {
        // A break is never added at the very start or after another break, so nested blocks give
        // one line break, not several.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
            text.append('\n');
    }

    void applyStyle(ArticleLayout node, int start, int end) {
        TextStyle style = new TextStyle();
        // All inheritable groups are collected, so a node shows its ancestors' colour, weight and
        // size unless it sets its own.
        node.collectStyle(style, ArticleLayout.FLAGS_GOVERN_LAYOUT);
        List<Object> spans = new ArrayList<>();
        // The colour is used only when its group bit is set. The alpha byte is forced to 0xFF, so
        // timestamp 0xFF0000 becomes opaque 0xFFFF0000.
        if ((style.setFlags & 0x200) != 0)
            spans.add(new ForegroundColorSpan(0xFF000000 | (int) style.timestamp));
        // Bits 2 and 4 map to Typeface.BOLD and ITALIC; with both set the result is BOLD_ITALIC.
        int face = ((style.styleBits & 2) != 0 ? Typeface.BOLD : 0) | ((style.styleBits & 4) != 0 ? Typeface.ITALIC : 0);
        if (face != 0)
            spans.add(new StyleSpan(face));
        if ((style.flagsB & 1) != 0)
            spans.add(new UnderlineSpan());
        // The range test keeps an unexpected level from indexing past LEVEL_SCALES.
        if ((style.setFlags & ArticleLayout.FLAG_HEADING) != 0 && style.lineWidth >= 0 && style.lineWidth < LEVEL_SCALES.length)
            spans.add(new RelativeSizeSpan(LEVEL_SCALES[style.lineWidth]));
        if (style.channel == 2)
            spans.add(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
        for (Object span : spans)
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** An image in the text, as big as its Dimensions and drawn by drawImage. */
    class ImageSpan extends ReplacementSpan {
        final Dimensions image;

        ImageSpan(Dimensions image) {
            this.image = image;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                // Raising the ascent to the image height makes the line tall enough, and a descent
                // of 0 puts the image's bottom on the baseline.
                fm.ascent = fm.top = -image.getHeight();
                fm.descent = fm.bottom = 0;
            }
            return image.getWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // y is the baseline, so the image's top sits at y minus its height.
            drawImage(canvas, paint, (int) x, y - image.getHeight(), image);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit from the parent, the screen width is used; the height is the full
        // text height plus padding, fitted to the parent's constraint.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
        int height = layout(width).getHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = layout();
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The highlight is drawn first so the text lands on top of it; an empty selection draws
        // nothing.
        if (caret != anchor) {
            layout.getSelectionPath(getSelectionStart(), getSelectionStart() + getSelectionLength(), selectionPath);
            canvas.drawPath(selectionPath, highlight);
        }
        layout.draw(canvas);
        canvas.restore();
    }

    /** Keeps the scroll position inside the document. */
    @Override
    public void scrollTo(int x, int y) {
        Layout layout = layout();
        float right = 0;
        // The widest line bounds horizontal scrolling. Content narrower than the view gives a
        // negative maximum, which the clamp turns into 0.
        for (int line = 0; line < layout.getLineCount(); line++)
            right = Math.max(right, layout.getLineRight(line));
        int maxX = (int) Math.ceil(right) + getPaddingLeft() + getPaddingRight() - getWidth();
        int maxY = layout.getHeight() + getPaddingTop() + getPaddingBottom() - getHeight();
        // Example: with maxY 500, scrollTo(0, 800) lands at 500 and scrollTo(0, -20) lands at 0.
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    /** Brings the scroll position back inside the document, after it changed. */
    public void updateScrollPosition() {
        scrollTo(getScrollX(), getScrollY());
        invalidate();
    }

    /** Scrolls dx pixels towards the left edge (negative: the right); returns how far it moved. */
    public int scrollHorizontal(int dx) {
        int old = getScrollX();
        scrollTo(old - dx, getScrollY());
        // Returns the distance actually moved: from scrollX 10, scrollHorizontal(20) clamps at 0
        // and returns 10.
        return old - getScrollX();
    }

    /** Scrolls one line down, or else moves the caret one line down; false at the end. */
    public boolean moveDownward(boolean scroll, boolean extend) {
        if (!scroll)
            return moveToNextLine(1, extend);
        int old = getScrollY();
        Layout layout = layout();
        // The line at the top edge decides the step, so each call moves by that line's height.
        int line = layout.getLineForVertical(old - getPaddingTop());
        scrollTo(getScrollX(), old + layout.getLineBottom(line) - layout.getLineTop(line));
        return getScrollY() != old;
    }

    /** Scrolls one line up, or else moves the caret one line up; false at the top. */
    public boolean moveUpward(boolean scroll, boolean extend) {
        if (!scroll)
            return moveToPrevLine(1, extend);
        int old = getScrollY();
        Layout layout = layout();
        int line = Math.max(0, layout.getLineForVertical(old - getPaddingTop() - 1));
        scrollTo(getScrollX(), old - (layout.getLineBottom(line) - layout.getLineTop(line)));
        return getScrollY() != old;
    }

    /** The offset of the character at a point of the view, or -1 where no text is. */
    protected int getOffsetAt(float x, float y) {
        Layout layout = layout();
        int top = (int) y + getScrollY() - getPaddingTop();
        float left = x + getScrollX() - getPaddingLeft();
        // Points above or below the text, or beyond a line's left or right end, give -1.
        if (top < 0 || top >= layout.getHeight())
            return -1;
        int line = layout.getLineForVertical(top);
        if (left < layout.getLineLeft(line) || left >= layout.getLineRight(line))
            return -1;
        int offset = layout.getOffsetForHorizontal(line, left);
        // getOffsetForHorizontal gives the nearest character boundary; when that boundary lies
        // right of the point, stepping back one gives the character under it.
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > left)
            offset--;
        // Clamped so the result names a character rather than the end of the text.
        return Math.min(offset, text.length() - 1);
    }

    /** The link at an offset. */
    public DocumentSpan getSpanAt(int offset) {
        // links is filled only by layout(), so call this after the text has been laid out; inner
        // anchors were added first and win over outer ones.
        for (DocumentSpan span : links)
            if (offset >= span.start && offset < span.start + span.length)
                return span;
        return null;
    }

    /** The word at an offset. */
    public DocumentSpan findSpanAt(int offset) {
        layout();
        // Words are runs of letters and digits; an offset on punctuation or space, or outside the
        // text, gives null. In "foo-bar", an offset on the 'a' of bar gives start 4, length 3.
        if (offset < 0 || offset >= text.length() || !Character.isLetterOrDigit(text.charAt(offset)))
            return null;
        int start = offset;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))
            start--;
        int end = offset;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end)))
            end++;
        return new DocumentSpan(start, end - start, null);
    }

    /** Up to count words of the text from start. */
    public String getWords(int start, int count) {
        layout();
        int end = start;
        // Each round skips spaces and then one word, and the final trim drops the spaces before
        // the first word: from "  one two three" with count 2 the result is "one two".
        for (int word = 0; word < count; word++) {
            while (end < text.length() && Character.isWhitespace(text.charAt(end)))
                end++;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end)))
                end++;
        }
        return text.subSequence(start, end).toString().trim();
    }

    public String getSelectedText(int start, int length, boolean trim) {
        // start and start + length must lie within the text, or subSequence throws.
        String selected = layout().getText().subSequence(start, start + length).toString();
        return trim ? selected.trim() : selected;
    }

    /** A reader from the start of the word at offset, which goes into state. */
    public WordReader extractAt(int offset, ExtractState state) {
        layout();
        // An offset past the end is pulled back to the end before the word start is searched for.
        int start = Math.min(offset, text.length());
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)))
            start--;
        state.value = start;
        return new WordReader(start);
    }

    public int getFirstOffset() {
        return 0;
    }

    public int getLastOffset() {
        // One past the last character, so the caret may sit after the final character.
        return layout().getText().length();
    }

    public int getCaretOffset() {
        return caret;
    }

    public int getSelectionStart() {
        return Math.min(anchor, caret);
    }

    public int getSelectionLength() {
        return Math.abs(caret - anchor);
    }

    /** Puts the caret at offset; extend keeps the other end of the selection. */
    public void setCursor(int offset, boolean extend) {
        Layout layout = layout();
        // Clamped to the range 0 to the text length; without extend, both ends meet and the
        // selection empties.
        caret = Math.max(0, Math.min(offset, getLastOffset()));
        if (!extend)
            anchor = caret;
        int line = layout.getLineForOffset(caret);
        int top = layout.getLineTop(line) + getPaddingTop();
        int bottom = layout.getLineBottom(line) + getPaddingTop();
        // Scrolls only when the caret's line is outside the view and the view already has a
        // height; the line's top or bottom is brought to the nearer edge.
        if (getHeight() > 0 && top < getScrollY())
            scrollTo(getScrollX(), top);
        else if (getHeight() > 0 && bottom > getScrollY() + getHeight())
            scrollTo(getScrollX(), bottom - getHeight());
        invalidate();
    }

    public boolean moveForward(int count, boolean extend) {
        // A move past either end fails and leaves the caret where it was, rather than stopping at
        // the end.
        if (caret + count > getLastOffset())
            return false;
        setCursor(caret + count, extend);
        return true;
    }

    public boolean moveBackward(int count, boolean extend) {
        if (caret - count < getFirstOffset())
            return false;
        setCursor(caret - count, extend);
        return true;
    }

    public boolean moveToNextLine(int count, boolean extend) {
        Layout layout = layout();
        int line = layout.getLineForOffset(caret) + count;
        if (line >= layout.getLineCount())
            return false;
        // The caret keeps its horizontal position on the new line, snapping to the nearest offset
        // there.
        setCursor(layout.getOffsetForHorizontal(line, layout.getPrimaryHorizontal(caret)), extend);
        return true;
    }

    public boolean moveToPrevLine(int count, boolean extend) {
        Layout layout = layout();
        int line = layout.getLineForOffset(caret) - count;
        if (line < 0)
            return false;
        setCursor(layout.getOffsetForHorizontal(line, layout.getPrimaryHorizontal(caret)), extend);
        return true;
    }
}
