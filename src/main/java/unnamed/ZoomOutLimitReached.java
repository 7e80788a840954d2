/*
 * Runnable that runs when zoom-out reaches its limit. It disables zoomOutButton and makes sure
 * zoomInButton is enabled; it touches views, so it must run on the UI thread.
 */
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
	 * Re-enables zoomInButton in case ZoomInLimitReached disabled it.
	 */
	@Override
	public void run()
	{
		controller.zoomOutButton.setEnabled(false);
		if (!controller.zoomInButton.isEnabled()) {
			controller.zoomInButton.setEnabled(true);
		}
	}
}
