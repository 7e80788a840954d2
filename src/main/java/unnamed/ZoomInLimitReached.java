package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class ZoomInLimitReached implements Runnable
{
	final MapController controller;

	public ZoomInLimitReached(MapController controller)
	{
		super();
		this.controller = controller;
	}

	/**
	 * Re-enables i in case ZoomOutLimitReached disabled it.
	 */
	@Override
	public void run()
	{
		controller.h.setEnabled(false);
		if (!controller.i.isEnabled()) {
			controller.i.setEnabled(true);
		}
	}
}
