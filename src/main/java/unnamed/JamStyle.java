/*
 * Holds one immutable drawing style for jam lines at a single zoom level: the speed band it
 * matches, the line color and width, a width modifier, and the dash, thickness and arrow sizes
 * used when arrows are on.
 */
package unnamed;

public final class JamStyle {
   final boolean    arrows;
   final int lineColor;
   final float lineWidth;
   final int halfWidth;
   final int color;
   final float dash;
   final float space;
   final float thickness;
   final float arrowHeight;
   final float arrowLength;
   final float speedFrom;
   final float speedTo;
   final float widthModifier;
   
   JamStyle(float speedFrom, float speedTo, int lineColor, float lineWidth, float widthModifier, boolean arrows, int color, float dash, float space, float thickness, float arrowHeight, float arrowLength) {
      this.speedFrom    = speedFrom;
      this.speedTo      = speedTo;
      this.arrows       = arrows;
      this.lineColor    = lineColor;
      this.lineWidth    = lineWidth;
      this.widthModifier= widthModifier;
      this.color        = color;
      this.dash         = dash;
      this.space        = space;
      this.thickness    = thickness;
      this.arrowHeight  = arrowHeight;
      this.arrowLength  = arrowLength;
      // The value is rounded by MapUtils.roundToInt and halved with a right shift; for example, if
      // a lineWidth of 4 rounds to 5 after adding 1, halfWidth is 2.
      this.halfWidth = (MapUtils.roundToInt(lineWidth + 1) >> 1);
   }

}
