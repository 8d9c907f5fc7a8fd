/*
 * A ToggleButton whose text also serves as its tooltip and content description, and which can draw
 * a foreground drawable split into two stacked halves. When it has text, onLayout splits the
 * height at a divider line, onDraw outlines the edges with the foreground drawable and highlights
 * the upper or lower half chosen by firstAction, and D-pad up and down switch that choice.
 * onMeasure breaks text wider than the minimum width onto two lines at a whitespace near the
 * middle, with internalSet and wrapPending keeping that rewrite from replacing the tooltip or
 * repeating. The tooltip is saved in a Bundle beside the parent state.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.fenlerel.ixbeto.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {
	protected CharSequence tooltipText;
	protected boolean styled = false;
	/**
	 * Set once a wrap attempt has been made for the current text; cleared only when text is set
	 * from outside.
	 */
	private boolean wrapPending = false;
	/**
	 * True only during the setText call made by onMeasure, so that call leaves the tooltip and
	 * wrapPending alone.
	 */
	private boolean internalSet = false;
	private int alpha = 255;
	boolean tintEnabled = false;
	private ColorStateList textColors;
	protected Drawable foregroundDrawable;
	/**
	 * True highlights the upper half, false the lower one.
	 */
	private boolean firstAction = true;

	private int minTextWidth;
	private boolean hasText;

	private Rect drawingRect = new Rect();
	private Rect scratchRect = new Rect();

	private Rect upperBounds;
	private Rect lowerBounds;

	private Paint linePaint;
	private int lineEnd;

	private int dividerY;
	private Rect[] edgeRects;
	private int inset;

	/**
	 * Reapplies the stored text colours with the alpha value, but only after init has enabled
	 * tinting.
	 */
	private void applyTextAlpha() {
		if (textColors != null && tintEnabled) {
			super.setTextColor(textColors.withAlpha(alpha));
		}
	}

	public static class AllCapsTransformation implements TransformationMethod {

		private final Locale locale;

		public AllCapsTransformation(Context context) {
			locale = context.getResources().getConfiguration().locale;
		}

		/**
		 * Spans are recorded per character before upper-casing and reattached at the same index,
		 * so styling follows the characters; plain text is upper-cased in the context's locale,
		 * and null stays null.
		 */
		public CharSequence getTransformation(CharSequence source, View view) {
			if (source instanceof Spannable) {
				Spannable sp = (Spannable) source;
				// Preserve spans in the string
				int len = sp.length();
				CharacterStyle[][] spans = new CharacterStyle[len][];
				for (int i = 0; i < sp.length(); i++) {
					spans[i] = sp
							.getSpans(i, i + 1, CharacterStyle.class);
				}
				SpannableStringBuilder sb = new SpannableStringBuilder(
						source.toString().toUpperCase(locale));

				for (int i = 0; i < len; i++) {
					for (CharacterStyle cs : spans[i]) {
						if (cs != null)
							sb.setSpan(cs, i, i + 1,
									Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
				return sb;
			} else {
				return source != null ? source.toString().toUpperCase(
						locale) : null;
			}
		}

		public void onFocusChanged(View view, CharSequence sourceText,
				boolean focused, int direction, Rect previouslyFocusedRect) {
		}
	}

	/**
	 * While suppressWatchers is set, lookups for TextWatcher spans return an empty array;
	 * SpannableStringBuilder finds watchers through getSpans, so appends made while building reach
	 * no watcher.
	 */
	public class SuppressWatchersBuilder extends
			SpannableStringBuilder {
		private boolean suppressWatchers = true;

		public void setSuppressWatchers(boolean suppressWatchers) {
			this.suppressWatchers = suppressWatchers;
		}

		@Override
		public <T> T[] getSpans(int start, int end, Class<T> type) {
			if (suppressWatchers
					&& TextWatcher.class.isAssignableFrom(type)) {
				return (T[]) Array.newInstance(type, 0);
			}
			return super.getSpans(start, end, type);
		}
	}

	public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ToggleButtonWithTooltip(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.c);
		a.getResourceId(
				R.styleable.c_android_layout,
				-1);
		styled = true;
		Drawable foreground = a
				.getDrawable(R.styleable.c_android_foreground);
		a.recycle();
		if (foreground != null) {
			setForeground(foreground);
		}

		final TypedArray textViewAttrs = context.obtainStyledAttributes(
				attrs, new int[] { android.R.attr.minWidth });
		// Defaults to 0, which leaves wrapping off in onMeasure.
		minTextWidth = textViewAttrs.getDimensionPixelSize(0, 0);
		textViewAttrs.recycle();

		a = context.obtainStyledAttributes(attrs,
				R.styleable.a);
		boolean textAllCaps = a
				.getBoolean(
						R.styleable.a_android_textAllCaps,
						false);
		a.recycle();
		if (textAllCaps)
			setTransformationMethod(new AllCapsTransformation(
					getContext()));

		tintEnabled = true;

		upperBounds = new Rect();
		lowerBounds = new Rect();

		linePaint = new Paint();
		linePaint.setDither(true);
		linePaint.setStrokeWidth(1.f);
		linePaint.setColor(getResources().getColor(R.color.m));

		edgeRects = new Rect[4];
		for (int i = 0; i < edgeRects.length; i++) {
			edgeRects[i] = new Rect();
		}

		// Distance of the divider line from the left and right edges.
		inset = getResources().getDimensionPixelSize(
				R.dimen.a);
	}

	@Override
	protected void drawableStateChanged() {
		// Passes the button's drawable state to the foreground drawable so its look follows
		// pressed, focused and checked changes.
		if (foregroundDrawable != null)
			foregroundDrawable.setState(getDrawableState());

		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public int getMinWidth() {
		// Returns the android:minWidth read in init; onMeasure uses it as the wrap threshold.
		return minTextWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		getDrawingRect(drawingRect);

		if (foregroundDrawable != null) {
			if (hasText) {
				canvas.drawLine(drawingRect.left + inset, drawingRect.top
						+ dividerY, drawingRect.left + lineEnd,
						drawingRect.top + dividerY, linePaint);

				// Each edge strip is copied, shrunk by the drawing rect's left and top offsets and
				// drawn with the foreground drawable; the same drawable then covers the
				// highlighted half.
				scratchRect.set(edgeRects[0]);
				scratchRect.inset(drawingRect.left, drawingRect.top);
				foregroundDrawable.setBounds(scratchRect);
				foregroundDrawable.draw(canvas);

				scratchRect.set(edgeRects[1]);
				scratchRect.inset(drawingRect.left, drawingRect.top);
				foregroundDrawable.setBounds(scratchRect);
				foregroundDrawable.draw(canvas);

				scratchRect.set(edgeRects[2]);
				scratchRect.inset(drawingRect.left, drawingRect.top);
				foregroundDrawable.setBounds(scratchRect);
				foregroundDrawable.draw(canvas);

				scratchRect.set(edgeRects[3]);
				scratchRect.inset(drawingRect.left, drawingRect.top);
				foregroundDrawable.setBounds(scratchRect);
				foregroundDrawable.draw(canvas);

				scratchRect.set(firstAction ? upperBounds : lowerBounds);
				scratchRect.inset(drawingRect.left, drawingRect.top);
				foregroundDrawable.setBounds(scratchRect);
				foregroundDrawable.draw(canvas);
			} else {
				// Without text the drawable covers the whole view.
				foregroundDrawable.setBounds(drawingRect);
				foregroundDrawable.draw(canvas);

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Up and down are consumed only when they switch the highlighted half; otherwise they go
		// to super so focus can move on.
		if (isFocused() && hasText) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (!firstAction) {
					firstAction = true;
					invalidate();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (firstAction) {
					firstAction = false;
					invalidate();
					return true;
				}
				break;
			default:
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final float height = bottom - top;
		final float width = right - left;

		lineEnd = (int) (width - inset);

		// The divider sits at 54% of the height, e.g. 54 px in a 100 px tall button; upperBounds
		// lies above it and lowerBounds below.
		dividerY = (int) (height * 0.54f);

		upperBounds.set(0, 0, (int) width, dividerY);
		lowerBounds.set(0, dividerY, (int) width, (int) height);

		// Edge strips: 1 px along the top and bottom, plus full-height strips over the right and
		// left padding, each one pixel narrower than that padding.
		edgeRects[0].set(0, 0, getWidth(), 1);
		edgeRects[1].set(0, (int) height - 1, (int) width, (int) height);
		edgeRects[2].set((int) width - getPaddingRight() + 1, 0,
				(int) width, (int) height);
		edgeRects[3].set(0, 0, getPaddingLeft() - 1, (int) height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Wraps at most once per text, and only when a positive minimum width is exceeded.
		if (this.getMinWidth() > 0
				&& this.getMeasuredWidth() > this.getMinWidth()
				&& !wrapPending && styled) {
			wrapPending = true;
			CharSequence text = getText();
			if (text == null) {
				return;
			}
			int size = text.length();
			if (size == 0) {
				return;
			}
			SuppressWatchersBuilder builder = new SuppressWatchersBuilder();
			// Searches outward from the middle, half1 moving right and half2 moving left. For
			// "Save all" (size 8) half1 = 4 is the space, giving "Save", a line separator, then
			// "all".
			int half1 = size / 2;
			int half2 = (size - 1) / 2;
			// Stops when half2 reaches 0 or half1 reaches size - 3, so a break always leaves at
			// least one character before it and three after it.
			while (half2 > 0 && half1 < size - 3) {
				if (Character.isWhitespace(text.charAt(half1))) {
					builder.append(text.subSequence(0, half1))
							.append(System.getProperty("line.separator"))
							.append(text.subSequence(half1 + 1, size));
					// Watchers are switched back on before the text is handed to the view.
					builder.setSuppressWatchers(false);
					// Marks the next setText as internal so the wrapped text does not become the
					// tooltip.
					internalSet = true;
					super.setText(builder);
					break;
				}

				if (Character.isWhitespace(text.charAt(half2))) {
					builder.append(text.subSequence(0, half2))
							.append(System.getProperty("line.separator"))
							.append(text.subSequence(half2 + 1, size));
					builder.setSuppressWatchers(false);
					internalSet = true;
					super.setText(builder);
					break;
				}

				half1++;
				half2--;
			}
			// Measures again, with the wrapped text or, when no whitespace was found, with the
			// unchanged text.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			try {
				Bundle bundle = (Bundle) state;
				// Unwraps the parent state saved under "instanceState" and reads the tooltip back;
				// these keys must match onSaveInstanceState.
				super.onRestoreInstanceState(bundle
						.getParcelable("instanceState"));
				tooltipText = bundle.getCharSequence("toottipText");
			} catch (Exception e) {
			}
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		try {
			Bundle bundle = new Bundle();
			bundle.putParcelable("instanceState",
					super.onSaveInstanceState());
			bundle.putCharSequence("toottipText", tooltipText);
			return bundle;
		} catch (Exception e) {
			return null;
		}
	}

	public void setFirstActionPerformed(boolean isFirst) {
		// Only stores the choice; it shows on the next redraw.
		firstAction = isFirst;
	}

	@Override
	public void setForeground(Drawable foreground) {
		// Kept in this view's own field and drawn by onDraw; postInvalidate also works off the UI
		// thread.
		foregroundDrawable = foreground;
		postInvalidate();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text != null && text.length() != 0)
			hasText = true;
		// Text set from outside also becomes the tooltip and allows a new wrap attempt.
		if (!internalSet) {
			setTooltipText(text);
			wrapPending = false;
		}
		super.setText(text, type);

		// ToggleButton swaps in its on and off labels when the checked state changes if they are
		// non-null; clearing them here, and ignoring setTextOn and setTextOff, keeps the set text
		// in place.
		super.setTextOff(null);
		super.setTextOn(null);

		internalSet = false;
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		// Stores the resulting colour list so applyTextAlpha can reapply it.
		textColors = getTextColors();
		applyTextAlpha();
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		textColors = getTextColors();
		applyTextAlpha();
	}

	@Override
	public void setTextOff(CharSequence text) {
	}

	@Override
	public void setTextOn(CharSequence text) {
	}

	@Override
	public void setTooltipText(CharSequence text) {
		tooltipText = text;
		// The tooltip is exposed to accessibility as the content description.
		super.setContentDescription(tooltipText);
	}

	@Override
	public String toString() {
		// Identifies the view by hash code, with its shown text and tooltip.
		return hashCode() + ": " + getText() + " (" + tooltipText + ")";
	}
}
