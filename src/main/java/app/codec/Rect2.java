/*
 * Axis-aligned integer rectangle stored as left, top, right and bottom edges. The constructors
 * take an origin plus width and height and turn them into edges, while getWidth and getHeight
 * derive size back from the edges. set moves the rectangle and keeps its size, offset resizes it
 * from its fixed top-left corner, and intersect, contains and the corner getters only read the
 * edges.
 */
package app.codec;

public class Rect2 {
   public int left;
    public int top;
    public int right;
    public int bottom;

   public LineInfo getBottomRight() {
       return new LineInfo(this.right, this.bottom);
   }

   public Rect2 intersect(int left2, int top2, int right2, int bottom2) {
       // Edges that merely touch still count as overlapping because the rejection test uses strict
       // comparisons. With no overlap the result is the all-zero rectangle.
       if (this.left > right2 || this.top > bottom2 || this.right < left2 || this.bottom < top2) {
           return new Rect2();
       }

       int newLeft = this.left > left2 ? this.left : left2;
       int newTop = this.top > top2 ? this.top : top2;
       int newRight = this.right < right2 ? this.right : right2;
       int newBottom = this.bottom < bottom2 ? this.bottom : bottom2;

       // The overlap is found as edges but the constructor wants width and height, so they are
       // converted back. Example: edges 0,0,10,10 against 5,5,20,20 give edges 5,5,10,10, passed
       // as origin 5,5 with size 5 by 5.
       return new Rect2(newLeft, newTop, newRight - newLeft, newBottom - newTop);
   }

   public boolean contains(int x, int y) {
       // Right and bottom are inclusive, so a point lying on any edge counts as inside.
       return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
   }

   public void set(int x, int y) {
       // Width and height are captured before left and top change, so the rectangle moves without
       // resizing.
       int width = getWidth();
       int height = getHeight();

       this.left = x;
       this.top = y;
       this.right = x + width;
       this.bottom = y + height;
   }

   public void offset(int width, int height) {
       // Left and top stay fixed and only the far edges move, so the arguments become the new
       // size.
       this.right = this.left + width;
       this.bottom = this.top + height;
   }

   public LineInfo getTopLeft() {
       return new LineInfo(this.left, this.top);
   }

   public int getHeight() {
       return this.bottom - this.top;
   }

   public int getWidth() {
       return this.right - this.left;
   }

   public Rect2(int x, int y, int width, int height) {
       this.left = x;
       this.top = y;
       this.right = x + width;
       this.bottom = y + height;
   }

   public Rect2() {
   }

   public Rect2(Rect2 other) {
       this.left = other.left;
       this.top = other.top;
       this.right = other.right;
       this.bottom = other.bottom;
   }
}
