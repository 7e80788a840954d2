/*
 * Copies a TrafficScore onto the controller's semaphore button. The level picks the icon and the
 * count becomes the label. pendingLayer and semaphoreIndex are stored so that
 * MapControlsClickListener can restore both when jams are shown again.
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;

public class JamsLevelUpdater implements Runnable
{
	final TrafficScore score;
	final MapController controller;

	public JamsLevelUpdater(MapController controller, TrafficScore score)
	{
		super();
		this.controller = controller;
		this.score = score;
	}

	@Override
	public void run()
	{
		// Level 4 and a null score both show semaphoreIcons[4] with no text and store pendingLayer = -1, which the click
		// listener skips.
		if (score != null) {
			// score.level indexes semaphoreIcons directly, so it must be a valid index into that
			// array.
			controller.semaphoreButton.setBackgroundDrawable(controller.semaphoreIcons[score.level]);
			if (score.level != 4) {
				controller.semaphoreButton.setText(String.valueOf(score.count));
				controller.pendingLayer = score.count;
			} else {
				controller.semaphoreButton.setText("");
				controller.pendingLayer = -1;
			}
			controller.semaphoreIndex = score.level;
		} else {
			controller.semaphoreButton.setBackgroundDrawable(controller.semaphoreIcons[4]);
			controller.semaphoreButton.setText("");
			controller.pendingLayer = -1;
			controller.semaphoreIndex = 4;
		}
	}
}
