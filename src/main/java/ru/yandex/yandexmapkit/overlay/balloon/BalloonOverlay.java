/*
 * Shows one balloon on the map, read back from index 0 of the overlay's items, and handles taps on
 * it. When a balloon is newly shown or dirty, prepareDraw measures it with layoutBalloon and then
 * places it with positionBalloon. positionBalloon picks the tail position and pans the map when
 * the balloon would leave the screen. Only visible balloons with an image or text whose box meets
 * the screen go into the draw list, which onTouchEvent then hit-tests.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.BalloonFadeTask;
import unnamed.HtmlLayout;
import unnamed.MapUtils;
import unnamed.TextSegment;

public class BalloonOverlay extends Overlay {
	private BalloonRender render;
	private BalloonItem balloonItem;
	private boolean pendingShow = false;
	
	public BalloonOverlay(MapController mapController) {
		super(mapController);

		Context context = mapController.getHost().getContext();
		render =  new BalloonRender(context);
        setIRender(render);
        balloonItem = new BalloonItem(new GeoPoint(0, 0), null);
        addOverlayItem(balloonItem);
	}
	
	public BalloonItem getBalloonItem() {
		return (BalloonItem)getOverlayItems().get(0);
	}
	
	public void setBalloonItem(BalloonItem balloonItem) {
		// Ignored unless both the overlay and the new item are visible; the old item is dropped
		// and the next prepareDraw lays out, positions and animates the new one.
		if (isVisible() && balloonItem != null && balloonItem.isVisible()) {
			overlayItems.clear();
			addOverlayItem(balloonItem);
			pendingShow = true;
		}
	}
	
	@Override
	public List prepareDraw() {
		prepareDrawList.clear();
        if (!isVisible()) {
            return prepareDrawList;
        }
        
        BalloonItem b = getBalloonItem(); 
        
        if (pendingShow && b != null) {
        	pendingShow = false;
			layoutBalloon(b);
			positionBalloon(b);
	        b.animating = true;
	        // Starts the body shrunk, at 30 percent at density 1 or 60 at density 2, and flagged
	        // as animating so drawBalloon skips text and image; the task runs every 10 ms starting
	        // now.
	        b.scale = 30.f * render.getDensity();
	        final Timer t = new Timer();
	        t.schedule(new BalloonFadeTask(this, b, t), 0, 10);
        } else if (b != null && b.isDirty()) {
			b.setDirty(false);
			layoutBalloon(b);
			positionBalloon(b);
        }
        
		for (OverlayItem item : (List<OverlayItem>) overlayItems) {
			b = (BalloonItem)item;
	        if (b.isVisible() && (b.getBitmap() != null || 
	        	(b.getText() != null && b.getText().length() != 0))) {
	
	        	ScreenPoint point = mapController.getScreenPoint(b.getPoint()); 
	            b.setScreenPoint(point);

	            // Box covers the body plus the tail: with anchor x=100, zero offsets, tailX 80 and
	            // width 200 it spans x 20 to 220, and it is kept only if it meets the host's area.
	            int
	            	offsetX = b.getOffsetX() + b.getOffsetCenterX(),
	            	offsetY = b.getOffsetY() + b.getOffsetCenterY(),
	            	x = (int)point.getX(),
	            	y = (int)point.getY(),
	            	left = x + offsetX - b.tailX,
	            	top = y + offsetY - b.height - render.tailHeight;

	            if (MapUtils.rectsIntersect(left, top, 
	            		(x + offsetX + b.width - b.tailX) - left, 
	            		(y + offsetY) - top,
	            		0, 0, mapController.getHost().getWidth(), mapController.getHost().getHeight()))
	            {
                    prepareDrawList.add(b);
	            }
	        }
		}
		return getPrepareDrawList();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		BalloonItem balloon;
		final int x = (int)event.getX(), y = (int)event.getY();
		final List balloons = getPrepareDrawList();
		
		for (Object object : balloons) {
	    	balloon = (BalloonItem)object;
	    	if (balloon == null) continue;
	    		    	
	    	final boolean insideItem = hitTest(balloon, x, y);
			
			// A down inside a balloon presses and highlights it and consumes the event; a down
			// outside clears both and the loop goes on to the next balloon.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (insideItem) {
					balloon.pressed = true;
					balloon.highlighted = true;
					mapController.notifyRepaint();
					return true;
				} else {
					balloon.pressed = false;
					balloon.highlighted = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// A click needs both the down and the up inside the same balloon; the press state
				// is cleared and a repaint requested before the listener runs.
				if (insideItem && balloon.pressed) {
					balloon.pressed = false;
					balloon.highlighted = false;
					mapController.notifyRepaint();
					
					if (balloon.getOnBallonListener() != null) {
						balloon.getOnBallonListener().onBallonClick(event, balloon);
					}
					return true;
				}
				// no break here is ok
			case MotionEvent.ACTION_MOVE:
				if (balloon.pressed) {
					if (hitTest(balloon, x, y)) {
						if (!balloon.highlighted) {
							balloon.highlighted = true;
							mapController.notifyRepaint();
						}
					} else {
						if (balloon.highlighted) {
							balloon.highlighted = false;
							mapController.notifyRepaint();
						}
					}
					return true;
				}
				break;
			}
		}
		
		return false;
	}
	
	/**
	 * Sets width, height, lines and a default tailX from the image and text; in prepareDraw
	 * positionBalloon always runs right after and overwrites tailX.
	 */
	private void layoutBalloon(BalloonItem b) {
		HtmlLayout layout = new HtmlLayout();
		layout.setColor(0);
		Paint[] fonts = {render.getTextPaint(), render.getBoldTextPaint()};
    	int
			imageWidth = 0,
			imageHeight = 0,
    		textWidth = 0,
    		textHeight = 0;
    	
    	int maxWidth = 0;
    	
	    Bitmap bitmap = b.getBitmap();
	    int align = b.getAlign();
	    String t;
	    float density = render.getDensity();
	    b.lineCount = 0;
	    
		if (bitmap != null) {
    		// Masking with 0xfe drops the ALIGN_CENTER bit to leave the side: a top or bottom
    		// image adds its height to the box, a left or right one its width.
    		switch (align & 0xfe) {
    		case BalloonRender.ALIGN_TOP:
    		case BalloonRender.ALIGN_BOTTOM:
    			imageHeight = bitmap.getHeight();
    			break;
    		case BalloonRender.ALIGN_LEFT:
    		case BalloonRender.ALIGN_RIGHT:
    			imageWidth = bitmap.getWidth();
    			break;    			
    		}
    		
    		textHeight = bitmap.getHeight() + 8;
    		textWidth = bitmap.getWidth() + 16; 
		}
		
		if ((t = b.getText()) != null && t.length() > 0) {
			final int textMargin = 16;
			maxWidth = getMapController().getHost().getWidth() -
				(imageWidth + (render.padding << 1) + textMargin + render.sideMargin);
			
			layout.layout(b.getText(), fonts, maxWidth);
			b.textSize = b.getBaseTextSize() * density;
			b.lines = layout.getLines();
			// maxWidth is reused here for the widest line, never below 10; a line runs from its
			// first segment's x to the end of its last, measured with the same paint drawBalloon
			// chooses.
			maxWidth = 10;
			for (Iterator i = b.lines.iterator(); i.hasNext(); ) {
				ArrayList line = (ArrayList)i.next();
				int x1 = ((TextSegment)line.get(0)).x;
				TextSegment last = (TextSegment)line.get(line.size() - 1);
				Paint p = last.color == 0 ? (last.bold == 0 ? fonts[0] : fonts[1]) : render.getSmallTextPaint();  
				int x2 = last.x + (int)p.measureText(last.text);
				if (x2 - x1 > maxWidth) maxWidth = x2 - x1;
			}
			
			b.lineCount = b.lines.size();
			// textSize already includes density, so density counts twice: base 18 at density 2
			// gives lineSpacing 18. At density 1, two lines give height (int)(16 + 2*(18+4) - 3) =
			// 57 plus any top or bottom image.
			b.lineSpacing = (int)((b.textSize * density) / 4);
			textWidth = maxWidth + textMargin + imageWidth;
			textHeight = (int)((textMargin) + 
					(b.lineCount * (b.textSize + b.lineSpacing)) - 3) + imageHeight;
			
			final int br = 8;
			if (textHeight < imageHeight) textHeight = imageHeight + br;
		}
				
		int mw = render.tailWidth << 1;
		if (textWidth < mw) textWidth = mw;
		if (bitmap != null && textWidth < bitmap.getWidth()) textWidth = bitmap.getWidth() + 8; 
		
		b.width = textWidth;
		b.height = textHeight;
		b.tailX = b.width - ((int)((14 + 1) * density) << 1);
	}
	
	/**
	 * Chooses tailX, the body's left edge measured back from the anchor, and pans the map when the
	 * body would cross a screen edge. newX and newY start at the screen centre and move by the
	 * overflow plus extra; animateTo then receives the geo point under them.
	 */
	private void positionBalloon(BalloonItem b) {
		ScreenPoint point = mapController.getScreenPoint(b.getPoint());
		int
        	offsetX = b.getOffsetX() + b.getOffsetCenterX(),
        	offsetY = b.getOffsetY() + b.getOffsetCenterY(),
        	x = (int)point.getX() + offsetX,
        	y = (int)point.getY() + offsetY,
        	extra = (int)(10 * render.getDensity());
		int delta = (int)(20.f * render.getDensity());
			
		int
	        newY = mapController.getHost().getHeight() >> 1,
	        newX = mapController.getHost().getWidth() >> 1;
		boolean repos = false;
		
		// With y=100, height 120 and tail 15 at density 1 the body top is at -35, so newY becomes
		// the centre minus 45.
		if (y - b.height - render.tailHeight < 0) {
		    newY += y - b.height - render.tailHeight - extra;
		    repos = true;
		} else if (y > mapController.getHost().getHeight() - render.tailWidth) {
		    int dy = (b.getOverlayItem().getBitmap() != null) ?
		    		b.getOverlayItem().getBitmap().getHeight() >> 1 : 0;
		    newY += y - mapController.getHost().getHeight() + render.tailWidth + dy + extra; 
		    repos = true;
		}
		
		int maxWidth = mapController.getHost().getWidth() - render.sideMargin;
		
		// With host width 480 at density 1, maxWidth is 430; a 200-wide balloon at x=400 gets
		// tailX 200-430+400+10 = 180, which puts the body at 220 to 420. tailX is capped at width
		// minus delta, and panning covers the rest.
		if (x + (b.width >> 1) > maxWidth - extra) {
			b.tailX = b.width - maxWidth + x + extra;
			
			if (b.tailX > b.width - delta) {
			    b.tailX = b.width - delta;
			    newX += b.width - maxWidth + x + extra - (b.width - delta);
			    repos = true;
			}
		} else
		if (x - (b.width >> 1) < extra) {
			b.tailX = x - extra;
			if (b.tailX < delta) {
			    b.tailX = delta;
			    newX -= delta - (x - extra);
			    repos = true;
			}
		} else {
		    b.tailX = b.width >> 1;    
		}
		
		if (repos) {
			getMapController().animateTo(mapController.get23Point(new ScreenPoint(newX, newY)));					    
		}
	}
	
	/**
	 * Uses the screen point stored by prepareDraw and the same box as there, minus the tail strip
	 * at the bottom, and ignores scale.
	 */
	private boolean hitTest(BalloonItem balloon, int x, int y) {
		ScreenPoint point = balloon.getScreenPoint();
		int
    		offsetY = balloon.getOffsetY() + balloon.getOffsetCenterY(),
    		offsetX = balloon.getOffsetX() + balloon.getOffsetCenterX(),
        	px = (int)point.getX(),
        	py = (int)point.getY(),
        	left = px + offsetX - balloon.tailX,
            top = py + offsetY - balloon.height - render.tailHeight;
		
		return MapUtils.rectIntersectsPoint(
				left, top,
				(px + offsetX + balloon.width - balloon.tailX) - left, 
				(py + offsetY - render.tailHeight) - top,
				x, y);
	}
	
	public static BalloonRender renderOf(BalloonOverlay b) {
		return b.render;
	}
	
	public static MapController controllerOf(BalloonOverlay b) {
		return b.mapController;
	}
}
