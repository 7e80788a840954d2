package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class JamsLevelUpdater implements Runnable
{
	final TrafficScore level;
	final MapController controller;

	public JamsLevelUpdater(MapController controller, TrafficScore level)
	{
		super();
		this.controller = controller;
		this.level = level;
	}

	@Override
	public void run()
	{
		// Level 4 and a null score both show semaphoreIcons[4] with no text and store pendingLayer = -1, which the click
		// listener skips.
		if (level != null) {
			controller.semaphoreButton.setBackgroundDrawable(controller.semaphoreIcons[level.level]);
			if (level.level != 4) {
				controller.semaphoreButton.setText(String.valueOf(level.count));
				controller.pendingLayer = level.count;
			} else {
				controller.semaphoreButton.setText("");
				controller.pendingLayer = -1;
			}
			controller.semaphoreIndex = level.level;
		} else {
			controller.semaphoreButton.setBackgroundDrawable(controller.semaphoreIcons[4]);
			controller.semaphoreButton.setText("");
			controller.pendingLayer = -1;
			controller.semaphoreIndex = 4;
		}
	}
}
