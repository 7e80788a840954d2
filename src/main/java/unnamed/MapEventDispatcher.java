package unnamed;

import java.util.List;

import ru.yandex.yandexmapkit.MapController.Map;
import ru.yandex.yandexmapkit.map.OnMapListener;

public class MapEventDispatcher implements Runnable
{
	final Map map;

	public MapEventDispatcher(Map map)
	{
		super();
		this.map = map;
	}

	/**
	 * Loops until map.f is set, and swallows exceptions, interrupts included. Listeners run
	 * outside the map.t lock, under map.s.
	 */
	public void run()
	{
		while (!map.f) {
			try {
				MapActionEvent event = null;
				synchronized (map.t) {
					if (!map.r.isEmpty()) {
						event = (MapActionEvent) map.r.getFirst();
						map.r.remove(event);
					} else {
						map.t.wait();
					}
				}
				if (event != null) {
					synchronized (map.s) {
						for (OnMapListener l : (List<OnMapListener>) map.q) {
							l.onMapActionEvent(event);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
