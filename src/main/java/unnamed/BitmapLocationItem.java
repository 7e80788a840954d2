/*
 * Hidden location item of type LBS at priority 126, which LocationItemRender draws as its
 * unrotated bitmap plus status text.
 */
package unnamed;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BitmapLocationItem extends MyLocationItem{

	public BitmapLocationItem(GeoPoint geoPoint, Bitmap bitmap) {
		super(geoPoint, bitmap);
		setType(LBS);
		setPriority((byte) 126);
		setVisible(false);
	}

}
