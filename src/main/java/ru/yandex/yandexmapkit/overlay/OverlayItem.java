/*
 * Represents one map marker: a geographic point with its projected map coordinate, a bitmap
 * centred on the point by default, extra pixel offsets and an optional balloon kept aligned with
 * the marker. Overlay stores the per-frame screen point here, and items order by priority, then by
 * projected y.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.LongPoint;

public class OverlayItem implements Comparable {
  private BalloonItem balloonItem;
  protected GeoPoint geoPoint;
  protected LongPoint xyPoint;
  protected ScreenPoint screenPoint;
  protected Bitmap bitmap;
  protected boolean visible = true;
  protected byte priority = 0;
  protected int offsetY = 0;
  protected int offsetX = 0;
  private int offsetCenterX;
  private int offsetCenterY;

  public OverlayItem(final GeoPoint geoPoint, final Bitmap bitmap) {
    this.geoPoint = geoPoint;
    this.bitmap = bitmap;
    this.xyPoint = CoordConversion.toXY(this.geoPoint, null);

    if (this.bitmap != null) {
      // Unary minus binds before the shift, so a 5-pixel width gives -3 and a 20-pixel width gives
      // -10, centring the bitmap on the point.
      this.offsetCenterX = -this.bitmap.getWidth() >> 1;
      this.offsetCenterY = -this.bitmap.getHeight() >> 1;
    }
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(final boolean visible) {
    this.visible = visible;
  }

  public byte getPriority() {
    return this.priority;
  }

  public void setPriority(final byte priority) {
    this.priority = priority;
  }

  public GeoPoint getGeoPoint() {
    return this.geoPoint;
  }

  public void setGeoPoint(final GeoPoint geoPoint) {
    this.geoPoint = geoPoint;
    // The projected point is recomputed here, and the balloon is moved along with the marker.
    this.xyPoint = CoordConversion.toXY(this.geoPoint, null);
    if (this.getBalloonItem() != null) {
      this.getBalloonItem().setGeoPoint(geoPoint);
    }
  }

  public Bitmap getBitmap() {
    return this.bitmap;
  }

  public void setBitmap(final Bitmap bitmap) {
    this.bitmap = bitmap;
    // A null bitmap keeps the previous centring offsets.
    if (this.bitmap != null) {
      this.offsetCenterX = -this.bitmap.getWidth() >> 1;
      this.offsetCenterY = -this.bitmap.getHeight() >> 1;
    }
  }

  public LongPoint getPoint() {
    return this.xyPoint;
  }

  public ScreenPoint getScreenPoint() {
    return this.screenPoint;
  }

  public void setScreenPoint(final ScreenPoint screenPoint) {
    this.screenPoint = screenPoint;
  }

  public int getOffsetY() {
    return this.offsetY;
  }

  public void setOffsetY(final int offsetY) {
    this.offsetY = offsetY;
    if (this.balloonItem != null) {
      // The balloon's vertical offset is the bitmap's top edge plus offsetY: height 40 and offsetY
      // 5 give -20 + 5 = -15.
      this.balloonItem.setOffsetCenterY(this.offsetCenterY + this.offsetY);
    }
  }

  public int getOffsetX() {
    return this.offsetX;
  }

  public void setOffsetX(final int offsetX) {
    this.offsetX = offsetX;
    if (this.balloonItem != null) {
      this.balloonItem.setOffsetCenterX(this.offsetX);
    }
  }

  public BalloonItem getBalloonItem() {
    return this.balloonItem;
  }

  /**
   * Links both ways and copies the current offsets; a later setBitmap or setOffsetCenterX/Y does
   * not update the balloon.
   */
  public void setBalloonItem(final BalloonItem balloonItem) {
    this.balloonItem = balloonItem;
    this.balloonItem.setOffsetCenterX(this.offsetX);
    this.balloonItem.setOffsetCenterY(this.offsetCenterY + this.offsetY);
    this.balloonItem.setOverlayItem(this);
  }

  protected void setOffsetCenterY(final int offsetCenterY) {
    this.offsetCenterY = offsetCenterY;
  }

  protected void setOffsetCenterX(final int offsetCenterX) {
    this.offsetCenterX = offsetCenterX;
  }

  public int getOffsetCenterX() {
    return this.offsetCenterX;
  }

  public int getOffsetCenterY() {
    return this.offsetCenterY;
  }

  public int compareTo(final Object oth) {
    return this.compareItems((OverlayItem) oth);
  }

  public int compareItems(final OverlayItem oth) {
    // Priority fills the high 32 bits and y, narrowed to int, the low bits. For non-negative y,
    // priority 1 with y 10 gives 0x10000000A, so priority decides first and y breaks ties.
    final long thisVal = (((long) this.getPriority()) << 32) | ((int) this.getPoint().y);
    final long anotherVal = (((long) oth.getPriority()) << 32) | ((int) oth.getPoint().y);
    if (thisVal < anotherVal) {
      return -1;
    }
    if (thisVal > anotherVal) {
      return 1;
    }
    return 0;
  }
}
