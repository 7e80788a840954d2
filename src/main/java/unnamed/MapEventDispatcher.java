/*
 * Worker loop that takes MapActionEvents off map.eventQueue one at a time, oldest first, and hands
 * each one to every listener in map.listeners.
 */
package unnamed;

import java.util.List;

import ru.yandex.yandexmapkit.MapController$Map;
import ru.yandex.yandexmapkit.map.OnMapListener;

public class MapEventDispatcher implements Runnable
{
	final MapController$Map map;

	public MapEventDispatcher(MapController$Map map)
	{
		super();
		this.map = map;
	}

	/**
	 * Loops until map.stopped is set, and swallows exceptions, interrupts included. Listeners run
	 * outside the map.queueLock lock, under map.listenersLock.
	 */
	public void run()
	{
		while (!map.stopped) {
			try {
				MapActionEvent event = null;
				synchronized (map.queueLock) {
					if (!map.eventQueue.isEmpty()) {
						event = (MapActionEvent) map.eventQueue.getFirst();
						map.eventQueue.remove(event);
					} else {
						// wait() releases queueLock until a notify on it, so code that adds to
						// eventQueue or sets stopped must notify queueLock to wake this thread.
						map.queueLock.wait();
					}
				}
				if (event != null) {
					synchronized (map.listenersLock) {
						for (OnMapListener l : (List<OnMapListener>) map.listeners) {
							l.onMapActionEvent(event);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
