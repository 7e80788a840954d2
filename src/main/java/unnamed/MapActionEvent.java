package unnamed;

/**
 * What the map reports to its listeners. Codes: 1 move start, 2 moving, 3 move end, 4 zoom start,
 * 5 zooming, 6 zoom end, 7 pinch start, 8 pinching, 9 pinch end, 10 long tap at x, y.
 */
public class MapActionEvent {
   private int msg;
   private float x;
   private float y;

   public MapActionEvent(int msg) {
      this.msg = msg;
   }

   public MapActionEvent(int msg, float x, float y) {
      this.msg = msg;
      this.x = x;
      this.y = y;
   }

   public int getMsg() {
      return this.msg;
   }

   public float getX() {
      return this.x;
   }

   public float getY() {
      return this.y;
   }
}
