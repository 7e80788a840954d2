/*
 * Draws a balloon as a nine-patch body plus a tail bitmap, both loaded by resource name, then the
 * item's image and wrapped text. The constructor reads display density (1 if that fails) and sizes
 * the paints by it. It also sets tailHeight, tailWidth and sideMargin, which BalloonOverlay reads
 * for layout and positioning. drawBalloon uses the screen point, size and tailX that the overlay
 * stored on the item, and scales the body by its scale percentage.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.TextSegment;

public class BalloonRender implements IRender {
	// alignment
	public static final int ALIGN_CENTER = 0x01;
	/**
	 * Bit flags: one side bit may be combined with ALIGN_CENTER, and align & 0xfe recovers the
	 * side; the item default TOP|CENTER is 0x03.
	 */
	public static final int ALIGN_TOP = 0x02;
	public static final int ALIGN_LEFT = 0x04;
	public static final int ALIGN_BOTTOM = 0x08;
	public static final int ALIGN_RIGHT = 0x10;
	
	private NinePatch ninePatch;
	private Bitmap tailBitmap;
	private TextPaint textPaint;
	private TextPaint boldTextPaint;
	private TextPaint smallTextPaint;
	private TextPaint grayTextPaint;
	
	private float density;
    private RectF bounds;
    
	/**
	 * Placeholders until the constructor runs: the tail sizes come from the tail bitmap, and
	 * sideMargin is scaled by density (50 at density 1.5 becomes 75 after the int conversion).
	 */
	int tailHeight = 15;
	int tailWidth = 15;
	int sideMargin = 50;
	
	/**
	 * Static but read through the instance; the overlay reserves it on both sides of the wrap
	 * width.
	 */
	public static int padding = 8;
	
	public BalloonRender(Context context) {
		Resources res = context.getResources();
        try {
            density = res.getDisplayMetrics().density;
        } catch (Exception e) {
            density = 1;
        }

		int imageID = res.getIdentifier("balloon_black", "drawable", context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(res, imageID);
		ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
		
		imageID = res.getIdentifier("balloon_tail_black", "drawable", context.getPackageName());
        tailBitmap = BitmapFactory.decodeResource(res, imageID);
        
        textPaint = new TextPaint();
        textPaint.setColor(0xffffffff);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(0.1f, 0, -1, 0xff000000);
        boldTextPaint = new TextPaint();
        boldTextPaint.setColor(0xffffffff);
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setFakeBoldText(true);
        smallTextPaint = new TextPaint();
        smallTextPaint.setColor(0xff0c2262);
        smallTextPaint.setAntiAlias(true);
        grayTextPaint = new TextPaint();
        grayTextPaint.setColor(0xff999999);
        grayTextPaint.setAntiAlias(true);
        textPaint.setTextSize(18 * density);
        boldTextPaint.setTextSize(18 * density);
        smallTextPaint.setTextSize(14 * density);
        grayTextPaint.setTextSize(18 * density);
        
        tailHeight = tailBitmap.getHeight();
        tailWidth = tailBitmap.getWidth();
        sideMargin *= density;
	}
	
	public void drawBalloon(Canvas canvas, BalloonItem b) {
		  ScreenPoint point = b.getScreenPoint();
	      Bitmap bitmap;
	      
          int
          	offsetX = b.getOffsetX() + b.getOffsetCenterX(),
          	offsetY = b.getOffsetY() + b.getOffsetCenterY();

          // The bottom edge stays tailHeight above the anchor while the other edges scale from it
          // by scale/100; at scale 50, a 200-wide body with tailX 180 spans anchor-90 to
          // anchor+10.
          bounds = new RectF(
	          		point.getX() + offsetX - b.tailX * b.scale / 100f,
	          		point.getY() - tailHeight + offsetY - b.height * b.scale / 100f,
	          		point.getX() + offsetX + (b.width - b.tailX) * b.scale / 100f,
	          		point.getY() - tailHeight + offsetY); 
	      ninePatch.draw(canvas, bounds);
	      
	      // The tail is centred on the anchor x with its bottom at the anchor y and is never
	      // scaled.
	      canvas.drawBitmap(tailBitmap, 
	      		(int)(point.getX() + offsetX - (tailBitmap.getWidth() >> 1)),
	      		(int)(point.getY() + offsetY - tailBitmap.getHeight()),
	      		null);
	      
	      // While animating, only the body and tail are drawn.
	      if (b.animating) return;
 	      
		  int
    		align = b.getAlign(),
			side = align & 0xfe,
			center = align & BalloonRender.ALIGN_CENTER,
			textX = 0,
			textY = 0;
		
		  // images on the left or top are drawn before the text
		  if ((bitmap = b.getBitmap()) != null) {
			  // A left or top image is drawn first and shifts the text start by its width or
			  // height; with ALIGN_CENTER it is centred on the other axis, otherwise inset 4
			  // pixels.
			  switch (side) {
			  case BalloonRender.ALIGN_LEFT:
				  textX = bitmap.getWidth();
				  canvas.drawBitmap(bitmap, bounds.left + 4, bounds.top + (center == BalloonRender.ALIGN_CENTER ? (int)(bounds.height() - bitmap.getHeight()) >> 1 : 4), textPaint);
				  break;
			  case BalloonRender.ALIGN_TOP:
				  textY = bitmap.getHeight();
				  canvas.drawBitmap(bitmap, bounds.left + (center == BalloonRender.ALIGN_CENTER ? (int)(bounds.width() - bitmap.getWidth()) >> 1 : 4), bounds.top + 4, textPaint);
				  break;
			  }
		}
		
		  float lineSpacing = b.textSize + b.lineSpacing;
		  TextPaint p;
		  ArrayList line;
		  TextSegment t;
              
		  for (int l = 0; l < b.lineCount; l++) {
			  line = (ArrayList)b.lines.get(l);
			  int len = line.size();
			  for (int i = 0; i < len; i++) {
				  t = (TextSegment)line.get(i);
				  if (t.color == 0) {
					  p = t.bold == 0 ? textPaint : boldTextPaint;
				  } else {
					  p = smallTextPaint;
				  }
				  // Highlighting draws with a gray copy so the shared paint keeps its color.
				  if (b.highlighted) {
             		p = new TextPaint(p);
				    p.setColor(0xff999999);
				  }
				  // Baseline of line l: top, plus any top image, plus l*(textSize+lineSpacing),
				  // minus the bold font's ascent (negative, so this moves down), plus 5 pixels.
				  canvas.drawText(t.text, t.x + (bounds.left + textX) + 5 * density,
						  bounds.top + textY + l * lineSpacing - boldTextPaint.ascent() - 3f + 8f, p);
			  }
		  }
		
		  // images on the right or bottom are drawn after the text
		  if (bitmap != null) {
			  // Right and bottom images sit against that edge with a 4 pixel inset.
			  switch (side) {
			  case BalloonRender.ALIGN_RIGHT:
				  canvas.drawBitmap(bitmap, bounds.left + (bounds.width() - bitmap.getWidth() - 4), bounds.top + (center == BalloonRender.ALIGN_CENTER ? (int)(bounds.height() - bitmap.getHeight()) >> 1 : 4), textPaint);
				  break;
			  case BalloonRender.ALIGN_BOTTOM:
				  canvas.drawBitmap(bitmap, bounds.left + (center == BalloonRender.ALIGN_CENTER ? (int)(bounds.width() - bitmap.getWidth()) >> 1 : 4), bounds.top + (bounds.height() - bitmap.getHeight() - 4), textPaint);
				  break;
			  }
		}
	}
	
	public float getDensity() {
		return density;
	}
	
	public TextPaint getTextPaint() {
		return textPaint;
	}

	public TextPaint getBoldTextPaint() {
		return boldTextPaint;
	}

	public TextPaint getSmallTextPaint() {
		return smallTextPaint;
	}
	
	/**
	 * IRender entry point; the item must be a BalloonItem.
	 */
	public void draw(Canvas canvas, OverlayItem overlayItem) {
        drawBalloon(canvas, (BalloonItem)overlayItem);
    }	
}
