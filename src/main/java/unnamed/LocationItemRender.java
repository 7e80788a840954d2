/*
 * Draws location items on a canvas, choosing by item type: GPS items as a bitmap rotated by
 * bearing, LBS items as a plain bitmap, both with the status text, and type 3 items as a radius
 * circle. draw is the IRender entry point and hands every item to drawItem; any other type draws
 * nothing.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;

public class LocationItemRender implements IRender{
	
    /**
     * Bitmap filtering smooths the bitmap when the canvas scales or rotates it.
     */
    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint fillPaint;
    Paint strokePaint;

    /**
     * Конструктор объекта.
     * Создаем и настраиваем объекты для рисования
     * и заливки окружности.
     */
    public LocationItemRender() {

        // Заливка
        fillPaint = new Paint();
        // Packed ARGB with alpha 51 of 255, so the disc stays mostly transparent over the map.
        fillPaint.setColor(51 << 24 | 187 << 16 | 159 << 8 | 130);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        // Аутлайн
        strokePaint = new Paint();
        // Alpha 255 makes the outline fully opaque.
        strokePaint.setColor((255 << 24) | (150 << 16) | (131 << 8) | 115);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
    }

    /**
     * Рисуем
     */
    public void drawItem(Canvas canvas, MyLocationItem locationItem) {

            // Смещение изображения относительно точки на экране
            final int x = locationItem.getOffsetCenterX() + locationItem.getOffsetX();
            // The offsets are added to the screen point, so x and y place the bitmap's top-left
            // corner relative to the location.
            final int y = locationItem.getOffsetCenterY() + locationItem.getOffsetY();

            switch(locationItem.getType()){
                    case MyLocationItem.GPS:
                            canvas.save();
                            // Rotation pivots on the screen point; save and restore keep it from
                            // reaching the text drawn afterwards.
                            canvas.rotate(locationItem.getBearing(), locationItem.getScreenPoint().getX(), locationItem.getScreenPoint().getY());
                            canvas.drawBitmap(locationItem.getBitmap(), (int)(locationItem.getScreenPoint().getX() + x), (int)(locationItem.getScreenPoint().getY() + y), bitmapPaint);
                            canvas.restore();
                            // Draws locationItem.statusText at a fixed canvas spot, 10,20, with a default
                            // Paint.
                            canvas.drawText(locationItem.statusText, 10, 20, new Paint());
                            break;

                    case MyLocationItem.LBS:
                            canvas.drawBitmap(locationItem.getBitmap(), (int)(locationItem.getScreenPoint().getX() + x), (int)(locationItem.getScreenPoint().getY() + y), bitmapPaint);
                            canvas.drawText(locationItem.statusText, 10, 20, new Paint());
                            break;

                    case 3:

                            // Type 3 must only be set on an AccuracyCircleItem, or this cast
                            // throws ClassCastException.
                            final AccuracyCircleItem circleItem =
                                            (AccuracyCircleItem) locationItem;

                            // Рисуем заливку и аутлайн
                            final float r = circleItem.getRadius();
                            final float cX = locationItem.getScreenPoint().getX();
                            final float cY = locationItem.getScreenPoint().getY();
                            // The radius is passed unscaled, so it must already be in canvas
                            // pixels; the outline is drawn after the fill so it stays on top.
                            canvas.drawCircle(cX, cY, r, fillPaint);
                            canvas.drawCircle(cX, cY, r, strokePaint);
                            break;
            }
    }

    @Override
    public void draw(Canvas canvas, OverlayItem item) {
            drawItem(canvas, (MyLocationItem) item);

    }
}
