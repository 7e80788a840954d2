/*
 * Turns raw MotionEvents into map gestures on a GestureCallback. handleTouch caches the first two
 * pointers and lets the inherited gestureDetector handle what it recognises. Its own switch then
 * drives one-finger drag and two-finger pinch through the panning and scaling flags. Pinch zoom is
 * the current finger span divided by the span when the second finger went down. A two-finger touch
 * lifted while zooming is still true is reported as onDoubleTap at the midpoint, from whichever of
 * ACTION_UP or onSingleTapUp sees it first.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.MotionEvent;

public class MapGestureListener extends BaseGestureListener implements
		OnDoubleTapListener
{
	protected float secondY;
	protected float secondX;
	protected float firstY;
	protected float firstX;
	/**
	 * Finger distance at ACTION_POINTER_DOWN; it is the divisor for every pinch factor until the
	 * next second-finger down.
	 */
	protected float initialSpan;
	protected int pointerCount;
	/**
	 * Highest pointer count since ACTION_UP last reset it to 1; a value of 2 marks the gesture as
	 * a two-finger touch.
	 */
	protected int maxPointerCount;
	boolean tapCandidate = false;
	int tapDownX, tapDownY;
	protected boolean scaling = false;
	/**
	 * Set at ACTION_POINTER_DOWN and cleared by the first pinch MOVE more than 250 ms later, so
	 * only a short two-finger touch counts as a tap.
	 */
	protected boolean zooming = false;
	protected long pinchStartTime;

	public MapGestureListener(Context context, GestureCallback callback)
	{
		super(context, callback);
	}

	@Override
	public void handleTouch(MotionEvent event)
	{
		// The first two pointers are cached on every event with two or more pointers. Pinch and
		// two-finger tap read them.
		pointerCount = event.getPointerCount();

		// Отследим максимальное число одновременных касаний
		if (pointerCount > maxPointerCount)
			maxPointerCount = pointerCount;

		// Запомним координаты касаний
		if (maxPointerCount >= 2 && pointerCount > 1)
		{
			firstX = event.getX(0);
			firstY = event.getY(0);
			secondX = event.getX(1);
			secondY = event.getY(1);
		}

		if (callback == null) return;

		// Events the detector consumes never reach the switch, so pinch and drag state is not
		// updated for them.
		if (gestureDetector.onTouchEvent(event)) return;

		// Обработка multitouch
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				lastY = lastX = 0;
				panning = true;
				scaling = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Расчитаем расстояние между точками касаний
				float dx = firstX - secondX;
				float dy = firstY - secondY;
				initialSpan = (float) Math.sqrt(dx * dx + dy * dy);
				// A zero span (both fingers on one pixel) becomes 1 so the division in the MOVE
				// step stays finite.
				if (initialSpan == 0) initialSpan = 1.0f;
				// Расчитаем координаты центра между точками касаний
				float midX = (firstX + secondX) / 2.0f;
				float midY = (firstY + secondY) / 2.0f;
				callback.onScaleBegin(midX, midY);
				scaling = true;
				panning = false;
				pinchStartTime = System.currentTimeMillis();
				zooming = true;
				break;

			// The drag anchor is cleared so the remaining finger starts a fresh drag instead of
			// jumping from the old point.
			case MotionEvent.ACTION_POINTER_UP:
				scaling = false;
				panning = true;
				lastY = 0;
				lastX = 0;
				callback.onScaleEnd();
				break;

			case MotionEvent.ACTION_UP:
				panning = false;
				// A second finger cancels the detector's taps, so a two-finger tap ends here.
				if (maxPointerCount == 2 && zooming)
				{
					callback.onDoubleTap((firstX + secondX) / 2.0f, (firstY + secondY) / 2.0f);
				}
				maxPointerCount = 1;
				break;
			
			case MotionEvent.ACTION_MOVE:
				if (scaling)
				{
					float dxx = firstX - secondX;
					float dyy = firstY - secondY;
					float span = (float) Math.sqrt(dxx * dxx + dyy * dyy);
					float centerX = (firstX + secondX) / 2.0f;
					float centerY = (firstY + secondY) / 2.0f;
					// Fingers 100 px apart at the start and 150 px apart now give 1.5, and 50 px
					// gives 0.5. The factor is relative to the pinch start, not to the previous
					// move.
					float zoom = span / initialSpan;
					callback.onScale(centerX, centerY, zoom);
					panned = false;

					// Считаем, что фаза зума окончена спустя 250мс
					if (System.currentTimeMillis() - pinchStartTime > 250)
					{
						zooming = false;
					}
				}
				// Перемещение карты одним пальцем
				else if (panning)
				{
					// Zero in both means no anchor yet, so this MOVE only records a start point; a
					// real touch at exactly (0,0) is handled the same way.
					if (lastX == lastY && lastY == 0)
					{
						lastX = event.getX();
						lastY = event.getY();
						break;
					}

					float x = event.getX();
					float y = event.getY();

					dx = x - lastX;
					dy = y - lastY;
					// Deltas are negated: a finger moving right by 10 px gives onDrag(-10, ...).
					callback.onDrag(-dx, -dy, lastX, lastY);

					lastX = x;
					lastY = y;

					panned = true;
				}
				break;
		}

	}

	 @Override
	 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	 float distanceY)
	 {
		 
	 return false;
	 }

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning false leaves the down event unconsumed, so handleTouch still runs its
		// ACTION_DOWN case.
		callback.onUp(e.getX(), e.getY());
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// Each pinch MOVE clears panned, so a fling after a pinch is swallowed and only a fling
		// after a one-finger drag reaches the base class.
		if (panned) return super.onFling(e1, e2, velocityX, velocityY);
		return true;
	}

	public boolean onDoubleTap(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (callback != null)
		{
			// Reached when the detector reports a tap after a second finger was down and has been
			// lifted. maxPointerCount is reset here so ACTION_UP does not report the same
			// two-finger tap again.
			if (maxPointerCount == 2 && pointerCount == 1 && zooming)
			{
				maxPointerCount = 1;
				float centerX = (firstX + secondX) / 2.0f;
				float centerY = (firstY + secondY) / 2.0f;
				callback.onDoubleTap(centerX, centerY);
			}
			else if (maxPointerCount == 1)
			{
				float x = e.getX();
				float y = e.getY();
				callback.onSingleTap(x, y);
			}
		}
		return true;
	}

	public boolean onDoubleTapEvent(MotionEvent e)
	{
		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				tapDownX = (int) e.getX();
				tapDownY = (int) e.getY();
				tapCandidate = true;
				doubleTapActive = true;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (tapCandidate)
				{
					doubleTapped = true;
					callback.onTap(e.getX(), e.getY());
				}
				tapCandidate = false;
				doubleTapActive = false;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				int moveX = (int) e.getX();
				int moveY = (int) e.getY();

				// The second tap stays a tap only while the pointer is inside a 10 px box around
				// the down point, as tested by MapUtils.rectIntersectsPoint.
				if (!MapUtils.rectIntersectsPoint(tapDownX - 5, tapDownY - 5,
						10, 10, moveX, moveY))
				{
					tapCandidate = false;
					doubleTapActive = true;
				}
				
				// Returning false lets handleTouch process this MOVE as well.
				return false;
			}
		}
		return true;
	}

	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

}
