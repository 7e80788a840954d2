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
		// Level 4 and a null score both show l[4] with no text and store n = -1, which the click
		// listener skips.
		if (level != null) {
			controller.k.setBackgroundDrawable(controller.l[level.level]);
			if (level.level != 4) {
				controller.k.setText(String.valueOf(level.count));
				controller.n = level.count;
			} else {
				controller.k.setText("");
				controller.n = -1;
			}
			controller.m = level.level;
		} else {
			controller.k.setBackgroundDrawable(controller.l[4]);
			controller.k.setText("");
			controller.n = -1;
			controller.m = 4;
		}
	}
}
