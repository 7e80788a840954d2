package unnamed;

import android.view.View;
import android.view.View.OnClickListener;

import ru.yandex.yandexmapkit.MapController;

/*
 * Executed on UI Thread
 * 
 */
public class MapControlsClickListener implements OnClickListener
{
	final MapController controller;

	public MapControlsClickListener(MapController controller)
	{
		super();
		this.controller = controller;
	}

	public void onClick(View v)
	{
		if (v.equals(controller.zoomInButton)) {
			controller.zoomIn();
		} else if (v.equals(controller.zoomOutButton)) {
			controller.zoomOut();
		} else if (v.equals(controller.findMeButton)) {
			controller.overlayManager.getMyLocation().findMe();
		} else if (v.equals(controller.semaphoreButton)) {
			// Off shows semaphoreIcons[0] with empty text. On restores semaphoreIcons[semaphoreIndex] as last set by JamsLevelUpdater.
			if (controller.isJamsVisible()) {
				controller.semaphoreButton.setBackgroundDrawable(controller.semaphoreIcons[0]);
				controller.semaphoreButton.setText("");
				controller.setJamsVisible(false);
			} else {
				controller.semaphoreButton.setBackgroundDrawable(controller.semaphoreIcons[controller.semaphoreIndex]);
				// JamsLevelUpdater sets pendingLayer to -1 for level 4 or a null score, leaving the text
				// empty.
				if (controller.pendingLayer >= 0) {
					controller.semaphoreButton.setText(String.valueOf(controller.pendingLayer));
				}
				controller.setJamsVisible(true);
			}
		}
	}
}
