/*
 * SurfaceView that draws the map on its own Looper thread, "ymm-main". surfaceCreated starts that
 * thread once and spins until its RenderHandler exists; after that, message 0 draws a frame and
 * message 1 quits the looper. drawFrame paints only when redrawPending is set, and otherwise
 * re-posts itself every 700 ms to poll for tile updates. Touch and trackball events go to the
 * MapController on the UI thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public final class MapSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable
{
	private final SurfaceHolder surfaceHolder;
	private Thread renderThread;
	public int width = 0;
	public int height = 0;
	public Matrix transformMatrix;
	public Matrix inverseMatrix;
	/**
	 * Set when the render thread starts and cleared by stopLooper; while it is set, surfaceCreated
	 * does not start another thread.
	 */
	volatile boolean running;
	volatile boolean destroyed;
	volatile boolean paused;
	public boolean touchEnabled;
	/**
	 * Set by tile updates or setRedrawPending(true) and consumed by the next drawFrame.
	 */
	boolean redrawPending;
	private MapController mapController;
	private ArrayList pendingMessages;
	private volatile Handler handler;

	private MapView mapView;
	public static boolean verbose = false;
	public static boolean debugLog = false;

	public MapSurfaceView(Context context, AttributeSet attrs, MapView mapView)
	{
		super(context, attrs);
		touchEnabled = false;
		redrawPending = false;
		this.mapView = mapView;
		mapController = new MapController(this, this.mapView);

		pendingMessages = new ArrayList();
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		paused = true;
		destroyed = true;
		setFocusableInTouchMode(true);
		setFocusable(true);
		height = 0;
		width = 0;

	}

	public MapController getMapController()
	{
		return mapController;
	}

	public void run()
	{
		// The looper must be prepared before the Handler is made, because a Handler binds to the
		// current thread's looper. loop() then blocks until stopLooper quits it.
		Looper.prepare();
		handler = new RenderHandler(this);
		sendPendingMessages();
		Looper.loop();
	}

	private synchronized void sendPendingMessages()
	{
		if (pendingMessages.isEmpty()) return;

		// Waits once for 250 ms; if the handler is still missing, the clear below drops the queued
		// messages unsent.
		if (handler == null) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
		}
		if (handler != null) {
			for (Integer msg : (ArrayList<Integer>) pendingMessages)
				handler.sendEmptyMessage(msg);
		}
		pendingMessages.clear();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("mw", "surfaceCreated");
		if (!running)
		{
			running = true;
			renderThread = new Thread(this, "ymm-main");
			renderThread.start();
		
			// Spins until run() publishes the handler, which is volatile so this thread sees the
			// write.
			while (handler == null)
				Thread.yield();
		}
		
		destroyed = false;
		sendPendingMessages();
		mapController.onStart();
		Log.d("mw", "startAll");
		setFocusable(true);
		setFocusableInTouchMode(true);
		mapController.pauseOverlays();
		paused = false;
		scheduleDraw();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.d("mw", "surfaceChanged");
		try {
			width = w;
			height = h;

			mapController.updateViewport(w, h);
		} catch (Exception ignored) {
		}

	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("mw", "surfaceDestroyed");
		destroyed = true;
		paused = true;
		mapController.resumeOverlays();
		mapController.onDestroy();
		if (handler == null) return;
		try {
			handler.sendEmptyMessage(1); // Stop Looper
		} catch (Exception ignored) {
		}

	}

	public synchronized void scheduleDraw()
	{
		if (paused || handler == null || !running) return;
		try {
			// Removing any queued draw first keeps at most one pending message 0, so a burst of
			// requests yields one frame.
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Executed on Main Thread
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mapController.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return mapController.onOverlayTouch(event);
	}

	public void setRedrawPending(boolean redrawPending)
	{
		this.redrawPending = redrawPending;
	}

	/**
	 * Executed on the 'ymm-main' Thread
	 */
	public void drawFrame()
	{

		if (mapController.getLayerState().updateTiles()) {
			setRedrawPending(true);
		}
		// Once destroyed, no canvas is locked, and the else branch keeps polling every 700 ms
		// until message 1 stops the looper.
		if (destroyed) {
			setRedrawPending(false);
		}

		Canvas canvas = null;
		// Cleared before drawing so a setRedrawPending(true) made during this frame is kept for the
		// next one.
		if (redrawPending) {
			setRedrawPending(false);

			try {
				canvas = surfaceHolder.lockCanvas(null);
				mapController.draw(canvas);
				Map<OverlayItem, IRender> copy = mapController.getOverlayManager()
						.getRenderMap();
				OverlayItem[] copyKeys = copy.keySet().toArray(
						new OverlayItem[0]);
				// Draw order follows OverlayItem's natural ordering, with later items painted over
				// earlier ones. If the keys are not mutually comparable, the sort throws and the
				// frame is skipped.
				Arrays.sort(copyKeys);
				for (OverlayItem olItem : copyKeys)
				{
					IRender olRender = copy.get(olItem);
					olRender.draw(canvas, olItem);
				}
			} catch (Throwable ignored) {
				// a failed frame is skipped
			} finally {
				// Runs even when an overlay throws, so the canvas lock is always released and the
				// partly drawn frame is posted.
				if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
			}

		} else {
			if (handler != null) {
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 700);
			}
		}
	}

	public void stopLooper()
	{
		running = false;

		// Runs on the render thread via message 1, so myLooper() is the render looper. Clearing
		// running lets the next surfaceCreated start a new thread.
		handler = null;
		Looper.myLooper().quit();
	}
}
