/*
 * Builds Matrix transforms from matrix chains and from rectangle or point correspondences, and
 * maps single points; fitRect computes a centered cover rectangle that keeps the page's aspect
 * ratio.
 */
package app.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class MatrixUtils {

    /**
     * Each matrix is post-concatenated, so the first argument is applied first; nulls are skipped
     * and no arguments yield the identity.
     */
    public static Matrix concat(Matrix... matrices) {
        Matrix result = new Matrix();
        for (Matrix m : matrices) {
            if (m != null)
                result.postConcat(m);
        }
        return result;
    }

    /**
     * Returns the smallest rectangle with the page's aspect ratio that covers the viewport, centered
     * on it; e.g. a 200x100 viewport and a 1x1 page give 200x200 at the center.
     */
    public static RectF fitRect(RectF vp, float origPageW, float origPageH) {
        float vpAR = vp.width() / vp.height();
        float pageAR = origPageW / origPageH;

        float newW, newH;
        if (vpAR < pageAR) {
            // fit to the viewport height
            newH = vp.height();
            newW = origPageW * newH / origPageH;
        } else {
            // fit to the viewport width
            newW = vp.width();
            newH = origPageH * newW / origPageW;
        }

        // Halving gives the extents from the viewport center used to build the rectangle.
        newW /= 2;
        newH /= 2;

        return new RectF(
                vp.centerX() - newW,
                vp.centerY() - newH,
                vp.centerX() + newW,
                vp.centerY() + newH);
    }

    /**
     * Corners as x,y pairs in order top-left, top-right, bottom-right, bottom-left; both
     * rectangles use the same order so their corners correspond.
     */
    private static float[] rectToPoints(RectF rect) {
        float ps[] = new float[8];
        ps[0] = rect.left; ps[1] = rect.top;
        ps[2] = rect.right; ps[3] = rect.top;
        ps[4] = rect.right; ps[5] = rect.bottom;
        ps[6] = rect.left; ps[7] =rect. bottom;
        return ps;
    }

    public static Matrix rectsToMatrix(RectF src, RectF dst) {
        float[] srcPts = rectToPoints(src);
        float[] dstPts = rectToPoints(dst);
        return polyToPolyMatrix(srcPts, dstPts);
    }

    /**
     * The first half of the values are source coordinates and the second half destination ones;
     * e.g. eight values map two points, and an odd trailing value is ignored.
     */
    public static Matrix pointsToMatrix(float... points) {
        float[] src = new float[points.length / 2];
        float[] dst = new float[points.length / 2];
        for (int i = 0; i < src.length; i++) {
            src[i] = points[i];
            dst[i] = points[points.length / 2 + i];
        }
        return polyToPolyMatrix(src, dst);
    }

    /**
     * Uses src.length / 2 point pairs; Matrix.setPolyToPoly accepts at most four, and dst must
     * hold at least as many values.
     */
    public static Matrix polyToPolyMatrix(float[] src, float[] dst) {
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, src.length / 2);
        return matrix;
    }

    /**
     * Maps a copy of the point, leaving p unchanged.
     */
    public static PointF mapPoint(PointF p, Matrix m) {
        float[] points = { p.x, p.y };
        m.mapPoints(points);
        return new PointF(points[0], points[1]);
    }
}
