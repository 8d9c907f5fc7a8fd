/*
 * Receives text blocks from the Play services vision detector, redraws the overlay for each batch
 * and reports words only for text that falls inside the overlay.
 */
package com.fenlerel.ixbeto.ocr;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.ixbeto.ocr.ui.camera.GraphicOverlay;

public class TextBlockProcessor extends OcrTextProcessor implements com.google.android.gms.vision.Detector.Processor<TextBlock> {

   TextBlockProcessor(GraphicOverlay<TextGraphic> ocrGraphicOverlay, WordListener wordListener) {
      super(ocrGraphicOverlay, wordListener);
   }

   /**
    * Each text gets a graphic, but it is added to the overlay and its words are reported only when
    * its screen rectangle lies within the overlay, so text outside the visible area is ignored.
    */
   private void processText(Text txt) {
      TextGraphic graphic = new TextGraphic(overlay, txt);
      Rect rt = toScreenRect(graphic);

      if (overlay.contains(rt)) {
         overlay.add(graphic);
         notifyWords(splitWords(txt.getValue()));
      }
   }

   private void processBlock(TextBlock block) {
      block.getComponents().forEach(txt -> {
         processText(txt);
      });
   }

   /**
    * Maps each edge of the recognizer's bounding box through the graphic's translateX and
    * translateY, giving a rectangle in the overlay's coordinates.
    */
   protected Rect toScreenRect(TextGraphic textGraphic) {
      int x0 = textGraphic.getText().getBoundingBox().left;
      int y0 = textGraphic.getText().getBoundingBox().top;
      int x1 = textGraphic.getText().getBoundingBox().right;
      int y1 = textGraphic.getText().getBoundingBox().bottom;
      x0 = (int) textGraphic.translateX(x0);
      y0 = (int) textGraphic.translateY(y0);
      x1 = (int) textGraphic.translateX(x1);
      y1 = (int) textGraphic.translateY(y1);
      return new Rect(x0, y0, x1, y1);
   }

   /**
    * Called by the detector to deliver detection results.
    */
   @Override
   public void receiveDetections(Detector.Detections<TextBlock> detections) {
      // The overlay is cleared first, so it only shows graphics from the latest batch of
      // detections.
      overlay.clear();
      SparseArray<TextBlock> items = detections.getDetectedItems();
      for (int i = 0; i < items.size(); ++i) {
         TextBlock text = items.valueAt(i);
         processBlock(text);
      }
   }

}
