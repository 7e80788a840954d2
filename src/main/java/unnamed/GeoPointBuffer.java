package unnamed;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Класс, хранящий полигон ломаной
 *
 */
public final class GeoPointBuffer {

	/** тип буфера */
	int type;

	/** точки ломаной */
	int [] coords;
	/** текущий размер набора точек ломаной */
	int size;
	/** правая граница ломаной */
	int maxX;
	/** левая граница ломаной */
	int minX;
	/** нижняя граница ломаной */
	int maxY;
	/** верхная граница ломаной */
	int minY;
	/** average speed */
	float avgSpeed;
	/** street category */
	int streetCategory;
		
	/** Промежуточный объект для преобразования координат точки из GPS в экранные */
	LongPoint spt = new LongPoint();

	/**
	 * Capacity is at least 2 ints, one x/y pair. Minimums start at MAX_VALUE so the first point
	 * sets them; maximums start at 0 and never go below it.
	 */
	public GeoPointBuffer(int type, float avgSpeed, int streetCategory, int initialSize) {
		if (initialSize < 2) {
			initialSize = 2;
		}
		coords = new int[initialSize];
		size = 0;
		maxY = maxX = 0;
		minX = minY = Integer.MAX_VALUE;
		this.type = type;
		this.avgSpeed = avgSpeed;
		this.streetCategory = streetCategory;
	}
	
	/**
	 * Добавляет точку в конец точек ломаной
	 * @param gpt точка в GPS формате
	 */
	public void addPoint(GeoPoint gpt) {
		// A point takes two slots, so the array grows before fewer than two remain; e.g. length 4
		// at size 4 doubles to 8.
		if (size >= coords.length-1) {
			int[] old = coords;
			coords = new int[coords.length << 1];
			System.arraycopy(old, 0, coords, 0, old.length);
		}
		
		LongPoint spt = CoordConversion.toXY(gpt, this.spt);
		// Screen coordinates are truncated to int before the bounds are updated.
		int x = (int) spt.x;
		int y = (int) spt.y;
		if (x < minX) {
			minX = x;
		}
		if (y < minY) {
			minY = y;
		}
		if (x > maxX) {
			maxX = x;
		}
		if (y > maxY) {
			maxY = y;
		}
		coords[size++] = x;
		coords[size++] = y;
	}
	
}
