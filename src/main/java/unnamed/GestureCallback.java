package unnamed;

/**
 * The gestures the listeners report, in screen pixels. MapController implements it.
 */
public interface GestureCallback {
   /** A one-finger move: the finger's movement negated (dx, dy) and its previous position. */
   void onDrag(float dx, float dy, float x, float y);

   /** A finger touches down. */
   void onUp(float x, float y);

   void onSingleTap(float x, float y);

   /** A double tap. */
   void onTap(float x, float y);

   /** A two-finger tap. */
   void onDoubleTap(float x, float y);

   /** A fling, velocities in pixels per second. */
   void onScroll(float velocityX, float velocityY);

   void onLongTap(float x, float y);

   /** The last finger is lifted. */
   void onOverlayScroll(float x, float y);

   void onScaleBegin(float x, float y);

   void onScale(float x, float y, float scale);

   void onScaleEnd();
}
