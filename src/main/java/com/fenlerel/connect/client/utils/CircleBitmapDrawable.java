/*
 * Draws a bitmap clipped to a circle centred in its bounds. The bitmap is scaled so it covers the
 * bounds without distortion, and the circle crops the overflow. The intrinsic size reported to
 * layout comes from the constructor, either given directly or copied from a placeholder drawable.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.device2.DensityUtils;

public class CircleBitmapDrawable extends Drawable
{
	/**
	 * Both constructors overwrite these defaults, so the 75dp values are never what the drawable
	 * reports.
	 */
	private int intrinsicWidth = DensityUtils.dpToPx(75.0f);
	private int intrinsicHeight = DensityUtils.dpToPx(75.0f);

	private Bitmap bitmap;

	public CircleBitmapDrawable(Bitmap bitmap, int intrinsicWidth, int intrinsicHeight) {
		this.bitmap = bitmap;

		this.intrinsicWidth = intrinsicWidth;
		this.intrinsicHeight = intrinsicHeight;
	}

	/**
	 * A null placeholder gives an intrinsic size of 0 by 0.
	 */
	public CircleBitmapDrawable(Bitmap bitmap, Drawable placeholder) {
		this(bitmap,
				placeholder != null ? placeholder.getIntrinsicWidth() : 0,
				placeholder != null ? placeholder.getIntrinsicHeight() : 0
		);
	}

	@Override
	public void draw(Canvas canvas) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// rx is the bitmap's aspect ratio and cx that of the bounds. Whichever is wider decides
		// which axis is matched exactly.
		float rx = width / (float) height;
		float cx = getBounds().width() / (float) getBounds().height();

		float sx;
		float sy;

		// scale the bitmap so that it covers the bounds
		if (rx > cx) {
			// Example: a 200x100 bitmap in 50x50 bounds gives rx 2 > cx 1, so sy = 50 and sx =
			// 100. The image then overflows left and right and is cut off by the circle.
			sy = getBounds().height();
			sx = width * sy / height;
		} else {
			sx = getBounds().width();
			sy = height * sx / width;
		}

		float dx = 0.5f * sx;
		float dy = 0.5f * sy;

		RectF destBounds = new RectF(getBounds().centerX() - dx, getBounds().centerY() - dy, getBounds().centerX() + dx, getBounds().centerY() + dy);
		RectF srcBounds = new RectF(0, 0, width, height);

		Matrix drawMatrix = new Matrix();
		// Maps the bitmap's four corners onto the centred destination rectangle, which gives the
		// shader both the scale and the offset.
		drawMatrix.setPolyToPoly(new float[]{srcBounds.left, srcBounds.top, srcBounds.right, srcBounds.top, srcBounds.right,
				srcBounds.bottom, srcBounds.left, srcBounds.bottom}, 0, new float[]{destBounds.left, destBounds.top, destBounds.right,
				destBounds.top, destBounds.right, destBounds.bottom, destBounds.left, destBounds.bottom}, 0, 4);

		Paint bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);

		bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		bitmapPaint.getShader().setLocalMatrix(drawMatrix);

		// The radius is half the shorter side of the bounds, so the circle fits inside them.
		canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), Math.min(getBounds().width(), getBounds().height()) / 2, bitmapPaint);
	}

	/**
	 * Alpha and colour filter are ignored. The drawable reports itself translucent because the
	 * area outside the circle is left undrawn.
	 */
	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}
}
