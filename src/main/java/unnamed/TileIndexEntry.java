package unnamed;

/**
 * One entry of a tile header's index: where an image lies in the tile's data and how long it is.
 */
final class TileIndexEntry {
	public int offset, length;
}
