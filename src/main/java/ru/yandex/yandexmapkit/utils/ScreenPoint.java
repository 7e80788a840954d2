package ru.yandex.yandexmapkit.utils;

/**
 * A point on the screen in pixels.
 */
public class ScreenPoint {
   private float x;
   private float y;

   public ScreenPoint(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public float getX() {
      return this.x;
   }

   public float getY() {
      return this.y;
   }
}
