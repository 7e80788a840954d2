package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class ZoomOutLimitReached implements Runnable
{
	final MapController controller;

	public ZoomOutLimitReached(MapController controller)
	{
		super();
		this.controller = controller;
	}

	/**
	 * Re-enables h in case ZoomInLimitReached disabled it.
	 */
	@Override
	public void run()
	{
		controller.i.setEnabled(false);
		if (!controller.h.isEnabled()) {
			controller.h.setEnabled(true);
		}
	}
}
