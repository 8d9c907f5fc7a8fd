/*
 * Forwards drawing, size, opacity, bounds, alpha and filter settings to an inner drawable that can
 * be swapped at run time. While the inner drawable is null, the wrapper acts as an empty,
 * transparent drawable. Bounds are kept on both the wrapper and the inner drawable, so a
 * replacement starts with the wrapper's current bounds.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable
{
	private Drawable drawable;
	private boolean mutated;

	public DrawableWrapper(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setDrawable(Drawable drawable) {
		// Passing the wrapper itself is ignored, because wrapping itself would make draw and the
		// other forwarding calls recurse without end.
		if (drawable != this) {
			Rect rect = getBounds();

			this.drawable = drawable;
			if (drawable != null) {
				drawable.setBounds(rect);
			}
			invalidateSelf();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null)
			drawable.draw(canvas);
	}

	@Override
	public int getIntrinsicHeight() {
		// A value of -1 means there is no intrinsic size while nothing is wrapped.
		return drawable != null ? drawable.getIntrinsicHeight() : -1;
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable != null ? drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getOpacity() {
		return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void invalidateSelf() {
		super.invalidateSelf();
		if (drawable != null)
			drawable.invalidateSelf();
	}

	@Override
	public Drawable mutate() {
		// Mutates the inner drawable at most once; the flag stops repeat calls from mutating it
		// again.
		if (drawable != null && !mutated && super.mutate() == this) {
			drawable.mutate();
			mutated = true;
		}
		return this;
	}

	@Override
	public void setAlpha(int alpha) {
		if (drawable != null)
			drawable.setAlpha(alpha);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		if (drawable != null)
			drawable.setBounds(left, top, right, bottom);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (drawable != null) {
			drawable.setColorFilter(cf);
		}
	}

	@Override
	public void setDither(boolean dither) {
		if (drawable != null)
			drawable.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		if (drawable != null)
			drawable.setFilterBitmap(filter);
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		if (drawable != null)
			drawable.setBounds(bounds);
	}
}
