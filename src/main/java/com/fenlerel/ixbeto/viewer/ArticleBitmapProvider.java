/*
 * Supplies article images. open turns a name into a bitmap wrapped in a BitmapHolder, and
 * drawImage paints that holder onto a canvas. Five fixed names, matched case-insensitively, load
 * bundled drawables, which are scaled down to at most four fifths of the display width. Any other
 * name gets a one-pixel-high transparent strip.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import app.codec.Dimensions;
import app.codec.ResourceOpener;
import app.ui.BitmapHolder;
import com.fenlerel.ixbeto.viewer.views.ArticleView.ArticleDrawer;

import java.util.Arrays;

public class ArticleBitmapProvider implements ResourceOpener,
		ArticleDrawer {

	Context appContext;
	int maxWidth;

	public ArticleBitmapProvider(Context c, Display d) {
		appContext = c.getApplicationContext();
		// Integer maths, so a 1080-pixel display gives 864.
		maxWidth = d.getWidth() * 4 / 5;
		d.getHeight();
	}

	@Override
	public Dimensions open(String url) throws Exception {
		if (url.equalsIgnoreCase("Collins")) {
			return loadBitmap(R.drawable.k);
		}
		if (url.equalsIgnoreCase("WordNet")) {
			return loadBitmap(R.drawable.M);
		}
		if (url.equalsIgnoreCase("Catalana")) {
			return loadBitmap(R.drawable.j);
		}
		if (url.equalsIgnoreCase("Vox")) {
			return loadBitmap(R.drawable.L);
		}
		if (url.equalsIgnoreCase("Handmark")) {
			return loadBitmap(R.drawable.b);
		}

		// Fallback placeholder that is 320 wide unless maxWidth is smaller. The colour 0xffffff
		// has a zero alpha byte, so each pixel is transparent.
		int width = 320;
		if (width > maxWidth)
			width = maxWidth;
		int[] pixels = new int[width];
		Arrays.fill(pixels, 0xffffff);
		Bitmap b = Bitmap.createBitmap
			(pixels, width, 1, Bitmap.Config.ARGB_8888);

		return new BitmapHolder(b);
	}

	@Override
	public void drawImage(Canvas canvas, Paint paint, int x, int y,
			Dimensions data) {
		// data must be a BitmapHolder, as open returns; anything else throws ClassCastException.
		canvas.drawBitmap(((BitmapHolder) data).bitmap, x, y, paint);
	}

	BitmapHolder loadBitmap(int resId) {
		Bitmap b = BitmapFactory.decodeResource(appContext.getResources(),
				resId);
		// Scales proportionally using integer division, so 1000x500 with maxWidth 864 becomes
		// 864x432. Narrower bitmaps are kept as decoded.
		if (b.getWidth() > maxWidth) {
			b = Bitmap.createScaledBitmap(
					b, maxWidth, maxWidth * b.getHeight() / b.getWidth(), true);
		}
		return new BitmapHolder(b);
	}
}
