/*
 * Runnable that runs when zoom-in reaches its limit. It disables zoomInButton and makes sure
 * zoomOutButton is enabled; it touches views, so it must run on the UI thread.
 */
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
	 * Re-enables zoomOutButton in case ZoomOutLimitReached disabled it.
	 */
	@Override
	public void run()
	{
		controller.zoomInButton.setEnabled(false);
		if (!controller.zoomOutButton.isEnabled()) {
			controller.zoomOutButton.setEnabled(true);
		}
	}
}
