package unnamed;

import android.graphics.PointF;

/**
 * The map's rotation about a pivot on the screen. The map is drawn turned by -angle degrees about
 * the pivot (the canvas's sense: clockwise on screen for a positive value), so screen-to-map
 * mappings turn by +angle. All state is guarded by this object's own lock.
 */
public class RotationHandler {
   private final MapSurfaceView host;
   private float angle;
   private double cos = 1.0D;
   private double sin;
   private float pivotX;
   private float pivotY;
   private boolean pivotSet;

   public RotationHandler(MapSurfaceView host) {
      this.host = host;
   }

   public synchronized void setAngle(float angle) {
      this.angle = angle;
      double radians = Math.toRadians(angle);
      this.cos = Math.cos(radians);
      this.sin = Math.sin(radians);
   }

   public synchronized float getAngle() {
      return this.angle;
   }

   public synchronized boolean isRotated() {
      return this.angle != 0.0F;
   }

   /**
    * Called before each frame: until a pivot is set, it follows the view's centre.
    */
   public synchronized void update() {
      if (!this.pivotSet) {
         int width = this.host.width;
         this.pivotX = this.getCenterX(width);
         this.pivotY = this.getCenterY(width, this.host.height);
      }
   }

   public synchronized float getPivotX() {
      return this.pivotX;
   }

   public synchronized float getPivotY() {
      return this.pivotY;
   }

   public synchronized void setPivot(float x, float y) {
      this.pivotX = x;
      this.pivotY = y;
      this.pivotSet = true;
   }

   /**
    * The centre of a view this wide, in whole pixels like width / 2.
    */
   public float getCenterX(int width) {
      return (float) (width / 2);
   }

   public float getCenterY(int width, int height) {
      return (float) (height / 2);
   }

   /**
    * Where the map's unrotated screen point x, y shows on the rotated screen.
    */
   public synchronized PointF mapToScreen(float x, float y) {
      return this.turn(x, y, this.pivotX, this.pivotY, -this.sin);
   }

   /**
    * The map's unrotated screen point shown at screen point x, y.
    */
   public synchronized PointF screenToMap(float x, float y) {
      return this.turn(x, y, this.pivotX, this.pivotY, this.sin);
   }

   /**
    * A movement on the screen as a movement on the unrotated map.
    */
   public synchronized PointF rotateOffset(long dx, long dy) {
      if (this.angle == 0.0F) {
         return new PointF((float) dx, (float) dy);
      }

      return new PointF((float) (dx * this.cos - dy * this.sin), (float) (dx * this.sin + dy * this.cos));
   }

   /**
    * Turns x, y about pivotX, pivotY as screenToMap turns about the pivot.
    */
   public synchronized PointF rotatePoint(float x, float y, float pivotX, float pivotY) {
      return this.turn(x, y, pivotX, pivotY, this.sin);
   }

   /**
    * Nothing runs in the background here, so there is no thread to wait for.
    */
   public Thread stop() {
      return null;
   }

   private PointF turn(float x, float y, float pivotX, float pivotY, double sin) {
      if (this.angle == 0.0F) {
         return new PointF(x, y);
      }

      double dx = (double) x - pivotX;
      double dy = (double) y - pivotY;
      return new PointF((float) (pivotX + dx * this.cos - dy * sin), (float) (pivotY + dx * sin + dy * this.cos));
   }
}
