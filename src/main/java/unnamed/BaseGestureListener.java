package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The single-touch listener: the detector reports every gesture. A subclass that is also an
 * OnDoubleTapListener gets the detector's double-tap calls too.
 */
public class BaseGestureListener implements GestureDetector.OnGestureListener {
   protected final GestureCallback callback;
   protected final GestureDetector gestureDetector;
   protected float lastX;
   protected float lastY;
   protected boolean panning;
   protected boolean panned;
   protected boolean doubleTapActive;
   protected boolean doubleTapped;

   /**
    * Runs on the UI thread, whose looper the detector uses.
    */
   public BaseGestureListener(Context context, GestureCallback callback) {
      this.callback = callback;
      this.gestureDetector = new GestureDetector(context, this);
   }

   /**
    * Once the last finger is lifted the overlays hear of it, whatever handleTouch did.
    */
   public void onTouchEvent(MotionEvent e) {
      this.handleTouch(e);
      if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
         this.callback.onOverlayScroll(e.getX(), e.getY());
      }
   }

   public void handleTouch(MotionEvent e) {
      this.gestureDetector.onTouchEvent(e);
   }

   public boolean onDown(MotionEvent e) {
      this.callback.onUp(e.getX(), e.getY());
      return false;
   }

   public void onShowPress(MotionEvent e) {
   }

   public boolean onSingleTapUp(MotionEvent e) {
      this.callback.onSingleTap(e.getX(), e.getY());
      return true;
   }

   /**
    * The detector's distance is the previous position minus the current one, the negated finger
    * movement onDrag takes.
    */
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      this.callback.onDrag(distanceX, distanceY, e2.getX() + distanceX, e2.getY() + distanceY);
      return true;
   }

   public void onLongPress(MotionEvent e) {
      this.callback.onLongTap(e.getX(), e.getY());
   }

   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      this.callback.onScroll(velocityX, velocityY);
      return false;
   }
}
