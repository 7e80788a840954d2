package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Draws one overlay item onto the map's canvas.
 */
public interface IRender {
   void draw(Canvas canvas, OverlayItem item);
}
