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
		if (v.equals(controller.h)) {
			controller.zoomIn();
		} else if (v.equals(controller.i)) {
			controller.zoomOut();
		} else if (v.equals(controller.j)) {
			controller.f.getMyLocation().findMe();
		} else if (v.equals(controller.k)) {
			// Off shows l[0] with empty text. On restores l[m] as last set by JamsLevelUpdater.
			if (controller.isJamsVisible()) {
				controller.k.setBackgroundDrawable(controller.l[0]);
				controller.k.setText("");
				controller.setJamsVisible(false);
			} else {
				controller.k.setBackgroundDrawable(controller.l[controller.m]);
				// JamsLevelUpdater sets n to -1 for level 4 or a null score, leaving the text
				// empty.
				if (controller.n >= 0) {
					controller.k.setText(String.valueOf(controller.n));
				}
				controller.setJamsVisible(true);
			}
		}
	}
}
