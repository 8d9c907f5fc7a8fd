package com.fenlerel.ixbeto.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.fenlerel.ixbeto.ocr.ui.camera.GraphicOverlay;

/**
 * Graphic that draws the bounding box of a recognized text element within an associated
 * graphic overlay view.
 */
public class TextGraphic extends GraphicOverlay.OverlayGraphic {

  /**
   * Shared by all graphics and created on first use; the text paint is set up but draw uses only
   * the stroke paint.
   */
  private static Paint textPaint;
  private static Paint strokePaint;

  private final Text text;

  TextGraphic(GraphicOverlay overlay, Text text) {
    super(overlay);

    this.text = text;

    if (strokePaint == null) {
      strokePaint = new Paint();
      strokePaint.setColor(Color.WHITE);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(4.0f);
    }

    if (textPaint == null) {
      textPaint = new Paint();
      textPaint.setColor(Color.WHITE);
      textPaint.setTextSize(54.0f);
    }

    // Redraw the overlay, as this graphic has been added.
    postInvalidate();
  }

  public Text getText() {
    return text;
  }

  /**
   * Draws the bounding box of the text on the supplied canvas.
   */
  @Override
  public void draw(Canvas canvas) {
    // A graphic without text draws nothing.
    if (text == null) {
      return;
    }

    // Draws the bounding box around the Word.
    RectF rect = new RectF(text.getBoundingBox());
    // Each edge is mapped separately, matching toScreenRect.
    rect.left = translateX(rect.left);
    rect.top = translateY(rect.top);
    rect.right = translateX(rect.right);
    rect.bottom = translateY(rect.bottom);
    canvas.drawRect(rect, strokePaint);
  }
}
