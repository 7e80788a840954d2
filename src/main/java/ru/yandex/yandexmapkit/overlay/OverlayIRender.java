/*
 * Draws an item's bitmap with its top-left corner at the cached screen point, shifted by the
 * centring offsets plus the item's own offsets, which is the same rectangle Overlay uses for
 * culling and hit testing.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

public class OverlayIRender implements IRender {
  public void draw(final Canvas canvas, final OverlayItem item) {
    final Paint paint = new Paint();
    final int realOffsetX = item.getOffsetCenterX() + item.getOffsetX();
    final int realOffsetY = item.getOffsetCenterY() + item.getOffsetY();
    canvas.drawBitmap(item.getBitmap(), (int) (item.getScreenPoint().getX() + realOffsetX), (int) (item.getScreenPoint().getY() + realOffsetY), paint);
  }
}
